package com.garravan.irt.testing.utils;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An uploaded file: its content, the encoding of the content and its name (title).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "bytes")
public class ByteArray {

    private byte[] bytes;
    private String encoding;
    private String title;
}
