package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.tpm.entity.agreement.AgreementCreationRequest;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BScenario;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementCreationContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Builds the Trading Partner Management request that creates an agreement from a template: the template, the
 * company (or subsidiary) and partner profile (their tracked objects are named by their TPM ids) and the
 * B2B scenario with the systems, type systems and channels the user selected.
 */
public final class AgreementCreationRequestFactory {

    private AgreementCreationRequestFactory() {
    }

    public static AgreementCreationRequest buildAgreementCreationRequest(AgreementCreationContext agreementCreationContext) {
        CreateAgreementRequest createAgreementRequest = agreementCreationContext.getCreateAgreementRequest();
        return AgreementCreationRequest.builder()
            .displayName(agreementCreationContext.getAgreementName())
            .agreementTemplateId(agreementCreationContext.getAgreementTemplate() != null
                ? agreementCreationContext.getAgreementTemplate().getObjectId()
                : createAgreementRequest.getSelectedAgreementTemplateId())
            .companyId(agreementCreationContext.getCompanyOrSubsidiary() != null ? agreementCreationContext.getCompanyOrSubsidiary().getName() : null)
            .tradingPartnerId(agreementCreationContext.getPartnerProfile() != null ? agreementCreationContext.getPartnerProfile().getName() : null)
            .b2bScenarioDetails(buildB2bScenarioDetails(createAgreementRequest))
            .build();
    }

    private static Map<String, Object> buildB2bScenarioDetails(CreateAgreementRequest createAgreementRequest) {
        Map<String, Object> details = new LinkedHashMap<>();
        B2BScenario b2bScenario = createAgreementRequest.getSelectedB2BScenario();
        if (b2bScenario != null) {
            details.put("b2bScenarioId", b2bScenario.getObjectId());
            details.put("b2bScenarioName", b2bScenario.getName());
            details.put("direction", b2bScenario.getDirection() != null ? b2bScenario.getDirection().name() : null);
        }
        details.put("companySystemId", createAgreementRequest.getSelectedCompanySystemId());
        details.put("companyTypeSystemId", createAgreementRequest.getSelectedCompanyTypeSystemId());
        details.put("companyTypeSystemVersionId", createAgreementRequest.getSelectedCompanyTypeSystemVersionId());
        details.put("companyTypeSystemIdentifierOnCompanySide", createAgreementRequest.getCompanyTypeSystemIdentifierOnCompanySide());
        details.put("companyTypeSystemIdentifierOnPartnerProfileSide", createAgreementRequest.getCompanyTypeSystemIdentifierOnPartnerProfileSide());
        details.put("partnerProfileSystemId", createAgreementRequest.getSelectedPartnerProfileSystemId());
        details.put("partnerProfileTypeSystemId", createAgreementRequest.getSelectedPartnerProfileTypeSystemId());
        details.put("partnerProfileTypeSystemVersionId", createAgreementRequest.getSelectedPartnerProfileTypeSystemVersionId());
        details.put("partnerProfileTypeSystemIdentifierOnCompanySide", createAgreementRequest.getPartnerProfileTypeSystemIdentifierOnCompanySide());
        details.put("partnerProfileTypeSystemIdentifierOnPartnerProfileSide", createAgreementRequest.getPartnerProfileTypeSystemIdentifierOnPartnerProfileSide());
        details.put("companyChannel", createAgreementRequest.getSelectedCompanyChannel());
        details.put("partnerProfileChannel", createAgreementRequest.getSelectedPartnerProfileChannel());
        details.values().removeIf(Objects::isNull);
        return details;
    }
}
