package com.garravan.integration.tpm.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Mig metadata.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MigMetadata {

    private String migGuid;
    private String objectGuid;
    private String migName;
    private String migStatus;
    private String migVersion;
    private String migExternalCorrelationId;
    private String migExternalCorrelationVersionId;
}
