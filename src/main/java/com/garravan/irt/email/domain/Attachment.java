package com.garravan.irt.email.domain;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A file attached to an e-mail: name with extension, MIME type and content.
 */
@Getter
@Setter
@ToString(exclude = "originalPayload")
public class Attachment {

    private String fileNameWithExtension;
    private String type;
    private byte[] originalPayload;
}
