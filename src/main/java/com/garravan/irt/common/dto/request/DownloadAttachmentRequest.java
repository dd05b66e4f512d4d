package com.garravan.irt.common.dto.request;

import com.garravan.integration.cpi.entity.AdditionalPayloadType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Identifies one attachment (or data store entry) of a monitored message to download.
 */
@Getter
@Setter
@ToString
public class DownloadAttachmentRequest {

    private String messageGuid;
    private String attachmentId;
    private String attachmentName;
    private AdditionalPayloadType payloadType;
    private String dataStoreName;
    private String dataStoreEntryId;
}
