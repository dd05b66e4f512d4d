package com.garravan.irt.service.b2b.b2bobjects;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementCreationContext;

/**
 * Resolves the B2B objects an agreement creation request refers to.
 */
public interface AgreementCreationDataResolverFacade {

    AgreementCreationContext resolveAgreementCreationContext(
        CreateAgreementRequest createAgreementRequest,
        String agreementName,
        RequestContext requestContext,
        String organizationId
    );
}
