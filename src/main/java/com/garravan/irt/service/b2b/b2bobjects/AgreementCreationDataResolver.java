package com.garravan.irt.service.b2b.b2bobjects;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementCreationContext;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Resolves the agreement template, company or subsidiary and partner profile selected for a new
 * agreement: the tracked objects from the database, the template version from Trading Partner
 * Management (after checking that it still exists there).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementCreationDataResolver implements AgreementCreationDataResolverFacade {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final AgreementTemplateClient agreementTemplateClient;
    private final AgreementTemplateVersionValidator agreementTemplateVersionValidator;

    @Override
    public AgreementCreationContext resolveAgreementCreationContext(
        CreateAgreementRequest createAgreementRequest,
        String agreementName,
        RequestContext requestContext,
        String organizationId
    ) {
        log.debug("#resolveAgreementCreationContext: agreementName = {}", agreementName);
        TrackedObject agreementTemplateTrackedObject = trackedObjectSearchService.getByIdWithInitializedPayloadAndThrowExceptionIfNotFoundOrDeleted(
            createAgreementRequest.getSelectedAgreementTemplateId(),
            organizationId
        );
        agreementTemplateVersionValidator.validate(agreementTemplateTrackedObject, requestContext);
        AgreementTemplateMetadata agreementTemplate = agreementTemplateClient.getSingleMetadata(
            requestContext,
            agreementTemplateTrackedObject.getExternalVersionId()
        );
        if (agreementTemplate == null) {
            throw new ApplicationException(String.format(
                "Agreement template '%s' was not found in Trading Partner Management",
                agreementTemplateTrackedObject.getDisplayedName()
            ));
        }

        TrackedObject companyOrSubsidiary = getRequiredByGroupId(
            createAgreementRequest.getSelectedCompanyOrSubsidiaryGroupId(), organizationId, "Company or subsidiary"
        );
        TrackedObject partnerProfile = getRequiredByGroupId(
            createAgreementRequest.getSelectedPartnerProfileGroupId(), organizationId, "Partner profile"
        );

        return AgreementCreationContext.builder()
            .agreementName(agreementName)
            .createAgreementRequest(createAgreementRequest)
            .agreementTemplate(agreementTemplate)
            .agreementTemplateTrackedObject(agreementTemplateTrackedObject)
            .companyOrSubsidiary(companyOrSubsidiary)
            .partnerProfile(partnerProfile)
            .build();
    }

    private TrackedObject getRequiredByGroupId(String groupId, String organizationId, String objectKind) {
        TrackedObject trackedObject = groupId != null
            ? trackedObjectSearchService.getLastVersionOfObjectByGroupId(groupId, organizationId)
            : null;
        if (trackedObject == null) {
            throw new ApplicationException(String.format("%s with group id '%s' was not found", objectKind, groupId));
        }
        return trackedObject;
    }
}
