package com.garravan.integration.tpm.entity;

import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tpm object reference.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TpmObjectReference {

    private TpmObjectType tpmObjectType;
    private String externalCorrelationId;
    private String objectId;
    private String objectVersion;
    private String objectVersionId;
    private String externalCorrelationVersionId;
}
