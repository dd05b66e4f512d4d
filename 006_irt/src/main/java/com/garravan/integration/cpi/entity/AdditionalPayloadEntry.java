package com.garravan.integration.cpi.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Additional payload entry.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AdditionalPayloadEntry {

    private String payloadType;
    private String id;
    private String contentType;
    private Date date;
    private String value;
    private String key;
    private String name;
    private String messageId;
}
