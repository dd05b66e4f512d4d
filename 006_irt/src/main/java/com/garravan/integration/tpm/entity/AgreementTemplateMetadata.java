package com.garravan.integration.tpm.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Agreement template metadata.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgreementTemplateMetadata {

    private String versionGroupId;
    private String objectId;
    private String b2bScenarioDetailsId;
    private AdministrativeData b2bScenarioDetailsAdministrativeData;
    private List<TpmObjectReference> tpmObjectReferences;
    private String versionNumber;
    private String payload;
    private String displayedName;
    private String version;
}
