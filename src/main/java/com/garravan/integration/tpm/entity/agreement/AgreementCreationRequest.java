package com.garravan.integration.tpm.entity.agreement;

import com.garravan.integration.tpm.entity.VersionInfo;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What creating a trading partner agreement from a template sends: ids, name, version info, the
 * template and partner it joins, and the B2B scenario details.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgreementCreationRequest {

    private String id;
    private String uniqueId;
    private String displayName;
    private VersionInfo versionInfo;
    private String agreementTemplateId;
    private String tradingPartnerId;
    private String companyId;
    private Map<String, Object> b2bScenarioDetails;
}
