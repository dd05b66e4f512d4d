package com.garravan.integration.tpm.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Agreement metadata.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgreementMetadata {

    private String versionInfo;
    private String b2bScenarioDetailsId;
    private AdministrativeData administrativeData;
    private String uniqueId;
    private String objectId;
    private String displayedName;
    private String versionGroupId;
    private AgreementLifeCycleMetadata agreementLifeCycleMetadata;
    private String versionNumber;
    private String payload;
    private String version;
    private List<TpmObjectReference> tpmObjectReferences;
    private List<String> versionNotes;
}
