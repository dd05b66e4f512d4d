package com.garravan.integration.tpm.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Mag metadata.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MagMetadata {

    private String magGuid;
    private String objectGuid;
    private String magName;
    private String magStatus;
    private String magVersion;
    private String magExternalCorrelationId;
    private String magExternalCorrelationVersionId;
}
