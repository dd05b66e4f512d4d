/*
 * Shared base for agreement controllers. It starts agreement action processes on behalf of the
 * current user and returns a process context only when it belongs to a given organization.
 * doRunAgreementAction stamps the request through attachCurrentUserInfo before handing it to the
 * process API. Subclasses pass these three dependencies up through the Lombok all-args
 * constructor.
 */
package com.garravan.irt.rest.abstract_controllers;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.service.agreement.api.AgreementActionManagementProcessApi;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.process.AgreementActionProcessManager;

import java.util.Objects;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public abstract class AbstractAgreementController {

    protected final UserSearchService userSearchService;
    protected final AgreementActionManagementProcessApi agreementActionManagementProcessApi;
    protected final AgreementActionProcessManager agreementActionProcessManager;

    protected String doRunAgreementAction(AgreementActionProcessRequest agreementActionProcessRequest) {
        // This must run before the API call so the request carries the caller's name, technical id
        // and organization. Any values the client sent in those fields are overwritten.
        attachCurrentUserInfo(agreementActionProcessRequest);
        return agreementActionManagementProcessApi.runAgreementActionProcess(agreementActionProcessRequest);
    }

    protected AgreementActionProcessContext doGetAgreementProcessForOrganization(String processId, String organizationId) {
        AgreementActionProcessContext agreementActionProcessContext = agreementActionProcessManager.getAgreementActionProcessContext(processId);
        // A context owned by another organization raises the same not-found exception as an
        // unknown id. Objects.equals compares the two ids without throwing when either is null.
        if (!Objects.equals(organizationId, agreementActionProcessContext.getOrganizationId())) {
            throw new ObjectNotFoundException(String.format("Agreement action process with id '%s' was not found", processId));
        }
        return agreementActionProcessContext;
    }

    protected void attachCurrentUserInfo(AbstractProcessRequest request) {
        final AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        request.setCurrentUserName(currentUser.getName());
        request.setCurrentUserTechnicalId(currentUser.getTechnicalId());
        request.setOrganizationId(currentUser.getOrganizationId());
    }
}
