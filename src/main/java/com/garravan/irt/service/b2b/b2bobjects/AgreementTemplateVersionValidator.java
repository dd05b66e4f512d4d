package com.garravan.irt.service.b2b.b2bobjects;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Checks that the stored version of an agreement template still exists in Trading Partner
 * Management, so an agreement is never built on a template version that is gone.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementTemplateVersionValidator {

    private final AgreementTemplateClient agreementTemplateClient;

    public void validate(TrackedObject agreementTemplate, RequestContext requestContext) {
        log.debug("#validate: agreementTemplate = {}", agreementTemplate.getName());
        String versionId = agreementTemplate.getExternalVersionId();
        List<AgreementTemplateMetadata> versions = agreementTemplateClient.getAgreementTemplateVersions(
            requestContext,
            agreementTemplate.getName()
        );
        boolean versionExists = versions != null && versions.stream()
            .anyMatch(version -> versionId != null && versionId.equals(version.getObjectId()));
        if (!versionExists) {
            throw new ApplicationException(String.format(
                "Version '%s' of agreement template '%s' no longer exists in Trading Partner Management. "
                    + "Synchronize the agent and select the template again.",
                versionId,
                agreementTemplate.getDisplayedName()
            ));
        }
    }
}
