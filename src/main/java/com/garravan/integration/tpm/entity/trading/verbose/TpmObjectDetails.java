package com.garravan.integration.tpm.entity.trading.verbose;

import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.ArtifactProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tpm object details.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TpmObjectDetails {

    private String displayedName;
    private ArtifactProperties artifactProperties;
    private String id;
    private AdministrativeData administrativeData;
    private String shortName;
    private String name;
    private String parentCompanyId;
    private ProfileDto profile;
    private String rawPayload;
}
