package com.garravan.irt.common.model.partnerdirectory;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A Partner Directory entry to create or update: its metadata and its value, as text for a string
 * parameter or as raw bytes for a binary parameter.
 */
@Data
@NoArgsConstructor
public class PartnerDirectoryParameterRequest implements Serializable {

    private PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata;

    private String value;

    @ToString.Exclude
    private byte[] valueBytes;
}
