package com.garravan.integration.tpm.entity.agreement;

import com.garravan.integration.tpm.entity.VersionInfo;

import com.garravan.integration.tpm.entity.AdministrativeData;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Agreement update request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgreementUpdateRequest {

    private String b2bScenarioDetailsId;
    private AdministrativeData administrativeData;
    private String uniqueId;
    private String id;
    private String displayName;
    private VersionInfo versionInfo;
}
