package com.garravan.irt.service.b2b.b2bobjects.dto;

import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * What an agreement is created from: the user's selections, the agreement template version (as
 * Trading Partner Management has it), and the company or subsidiary and partner profile tracked
 * objects whose names are their Trading Partner Management ids.
 */
@Getter
@Builder
@AllArgsConstructor
@ToString
public class AgreementCreationContext {

    private final String agreementName;

    private final CreateAgreementRequest createAgreementRequest;

    private final AgreementTemplateMetadata agreementTemplate;

    private final TrackedObject agreementTemplateTrackedObject;

    private final TrackedObject companyOrSubsidiary;

    private final TrackedObject partnerProfile;
}
