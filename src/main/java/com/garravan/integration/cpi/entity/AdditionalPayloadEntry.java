package com.garravan.integration.cpi.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An additional payload of a message: its id, name, content type, date, where it lives and its
 * size in bytes (0 where the tenant names none).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AdditionalPayloadEntry {

    private String id;
    private String messageId;
    private String name;
    private String contentType;
    private Date date;
    private AdditionalPayloadType payloadType;
    private long payloadSize;
}
