package com.garravan.integration.tpm.entity;

import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tpm object metadata.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TpmObjectMetadata {

    private AdministrativeData administrativeData;
    private AgreementLifeCycleMetadata agreementLifeCycleMetadata;
    private String displayedName;
    private String objectId;
    private List<TpmObjectReference> tpmObjectReferences;
    private String version;
    private TpmObjectType tpmObjectType;
    private String payload;
}
