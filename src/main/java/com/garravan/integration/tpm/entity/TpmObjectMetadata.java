package com.garravan.integration.tpm.entity;

import com.garravan.integration.tpm.enumtypes.CloudTpmObjectType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.experimental.SuperBuilder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tpm object metadata.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class TpmObjectMetadata {

    private AdministrativeData administrativeData;
    private AgreementLifeCycleMetadata agreementLifeCycleMetadata;
    private String displayedName;
    private String objectId;
    private List<TpmObjectReference> tpmObjectReferences;
    private String version;
    private CloudTpmObjectType tpmObjectType;
    private String payload;
}
