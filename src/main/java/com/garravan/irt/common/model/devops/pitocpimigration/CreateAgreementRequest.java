package com.garravan.irt.common.model.devops.pitocpimigration;

import com.garravan.integration.tpm.entity.trading.Channel;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a Cloud TPM agreement is created from: the company and partner profile with their systems,
 * type systems and channels, the agreement template and B2B scenario, and how the custom, pre-
 * and post-processing iFlows are chosen.
 */
@Data
@NoArgsConstructor
public class CreateAgreementRequest implements Serializable {

    private String selectedCompanyOrSubsidiaryGroupId;

    private String selectedAgreementTemplateId;

    private String selectedPartnerProfileGroupId;

    private String selectedCompanySystemId;

    private String selectedCompanySystem;

    private String selectedCompanyTypeSystemId;

    private String selectedCompanyTypeSystemVersionId;

    private String companyTypeSystemIdentifierOnCompanySide;

    private String companyTypeSystemIdentifierOnPartnerProfileSide;

    private String selectedPartnerProfileSystemId;

    private String selectedPartnerProfileSystem;

    private String selectedPartnerProfileTypeSystemId;

    private String selectedPartnerProfileTypeSystemVersionId;

    private String partnerProfileTypeSystemIdentifierOnCompanySide;

    private String partnerProfileTypeSystemIdentifierOnPartnerProfileSide;

    private B2BScenario selectedB2BScenario;

    private Channel selectedCompanyChannel;

    private Channel selectedPartnerProfileChannel;

    private IFlowSelectionMode customIFlowMode = IFlowSelectionMode.NONE;

    private String existingCustomIFlowTechnicalName;

    private IFlowSelectionMode preIFlowMode = IFlowSelectionMode.NONE;

    private String existingPreIFlowTechnicalName;

    private IFlowSelectionMode postIFlowMode = IFlowSelectionMode.NONE;

    private String existingPostIFlowTechnicalName;

    private boolean useExistingMag;

    private String existingMagId;

    private boolean activateAgreement;
}
