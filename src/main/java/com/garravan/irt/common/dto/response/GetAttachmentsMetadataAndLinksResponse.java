package com.garravan.irt.common.dto.response;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Attachments, data store entries and links of one monitored message.
 */
@Getter
@Setter
@ToString
public class GetAttachmentsMetadataAndLinksResponse {

    private String messageGuid;
    private String correlationId;
    private List<AttachmentMetadata> attachments = new ArrayList<>();
    private List<String> links = new ArrayList<>();

    @Getter
    @Setter
    @ToString
    public static class AttachmentMetadata {

        private String id;
        private String name;
        private String contentType;
        private String payloadType;
        private long size;
    }
}
