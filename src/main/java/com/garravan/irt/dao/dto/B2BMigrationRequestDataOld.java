package com.garravan.irt.dao.dto;

import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BScenario;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The flat shape a B2B migration request had before its agreement fields moved into a
 * CreateAgreementRequest; read from the stored JSON by the migration that converts it.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class B2BMigrationRequestDataOld {

    private String selectedCompanyOrSubsidiaryGroupId;
    private String selectedAgreementTemplateGroupId;
    private String selectedPartnerProfileGroupId;
    private String selectedCompanySystemId;
    private String selectedCompanySystem;
    private String selectedCompanyTypeSystemId;
    private String selectedCompanyTypeSystemVersionId;
    private String companyTypeSystemIdentifierOnCompanySide;
    private String selectedPartnerProfileSystemId;
    private String selectedPartnerProfileSystem;
    private String selectedPartnerProfileTypeSystemId;
    private String selectedPartnerProfileTypeSystemVersionId;
    private String partnerProfileTypeSystemIdentifierOnPartnerProfileSide;
    private String partnerProfileTypeSystemIdentifierOnCompanySide;
    private String companyTypeSystemIdentifierOnPartnerProfileSide;
    private B2BScenario selectedB2BScenario;
    private Channel selectedCompanyChannel;
    private Channel selectedPartnerProfileChannel;
}
