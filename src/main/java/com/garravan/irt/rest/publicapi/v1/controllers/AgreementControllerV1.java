/*
 * Publishes the asynchronous B2B agreement actions under /api/v1/agreement. The activate,
 * deactivate, update and delete endpoints differ only in the AgreementAction they pass to
 * startAgreementAction. That method converts the request, starts the process through the inherited
 * doRunAgreementAction and answers 202 with the process id and a polling path. Clients then poll
 * the result endpoint, which looks the process up for the caller's organization and maps it to
 * AgreementActionProcessV1. The @B2BPublicApi marker places these handlers under
 * B2BPublicApiExceptionHandler, so license errors, bad arguments and unreadable bodies become 403
 * or 400 responses.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.abstract_controllers.AbstractAgreementController;
import com.garravan.irt.rest.publicapi.v1.dto.agreement.AgreementActionProcessV1;
import com.garravan.irt.rest.publicapi.v1.dto.agreement.AgreementActionRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.agreement.AgreementActionStartResponseV1;
import com.garravan.irt.rest.publicapi.v1.dto.agreement.AgreementActionStructMapperV1;
import com.garravan.irt.service.agreement.api.AgreementActionManagementProcessApi;
import com.garravan.irt.service.agreement.api.dto.AgreementAction;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.process.AgreementActionProcessManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Slf4j
@B2BPublicApi
@Tag(name = "agreements")
@RequestMapping("/api/v1/agreement")
public class AgreementControllerV1 extends AbstractAgreementController {

    private static final String RESULT_API_PATH_PREFIX = "/api/v1/agreement/result/";

    /**
     * Appended to each action's OpenAPI description so clients know a 202 confirms only that the
     * process started.
     */
    private static final String ACCEPTED_RESPONSE_NOTE =
        "Responds with 202 (Accepted): this only means the process was started, not that it will finish successfully. "
            + "The real outcome (including per-agreement failures) must be read from the result endpoint "
            + "(GET /api/v1/agreement/result/{processId}).";

    public AgreementControllerV1(
        UserSearchService userSearchService,
        AgreementActionManagementProcessApi agreementActionManagementProcessApi,
        AgreementActionProcessManager agreementActionProcessManager
    ) {
        super(userSearchService, agreementActionManagementProcessApi, agreementActionProcessManager);
    }

    @Operation(
        summary = "Activate B2B agreements",
        description = "Starts the asynchronous activation of the given agreements and returns a processId to poll. Requires a valid B2B license. " + ACCEPTED_RESPONSE_NOTE
    )
    @PreAuthorize("hasAuthority('b2b-scenario:execute')")
    @PostMapping("/activate")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public AgreementActionStartResponseV1 activate(@RequestBody AgreementActionRequestV1 request) {
        log.debug("POST /api/v1/agreement/activate. Request body: {}", request);
        // All four action endpoints require the same b2b-scenario:execute authority and share this
        // flow; only the AgreementAction constant changes.
        return startAgreementAction(request, AgreementAction.ACTIVATE);
    }

    @Operation(
        summary = "Deactivate B2B agreements",
        description = "Starts the asynchronous deactivation of the given agreements and returns a processId to poll. Requires a valid B2B license. " + ACCEPTED_RESPONSE_NOTE
    )
    @PreAuthorize("hasAuthority('b2b-scenario:execute')")
    @PostMapping("/deactivate")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public AgreementActionStartResponseV1 deactivate(@RequestBody AgreementActionRequestV1 request) {
        log.debug("POST /api/v1/agreement/deactivate. Request body: {}", request);
        return startAgreementAction(request, AgreementAction.DEACTIVATE);
    }

    @Operation(
        summary = "Update (redeploy) B2B agreements",
        description = "Starts the asynchronous update of the given agreements and returns a processId to poll. Requires a valid B2B license. " + ACCEPTED_RESPONSE_NOTE
    )
    @PreAuthorize("hasAuthority('b2b-scenario:execute')")
    @PostMapping("/update")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public AgreementActionStartResponseV1 update(@RequestBody AgreementActionRequestV1 request) {
        log.debug("POST /api/v1/agreement/update. Request body: {}", request);
        return startAgreementAction(request, AgreementAction.UPDATE);
    }

    @Operation(
        summary = "Delete B2B agreements",
        description = "Starts the asynchronous deletion of the given agreements and returns a processId to poll. Requires a valid B2B license. " + ACCEPTED_RESPONSE_NOTE
    )
    @PreAuthorize("hasAuthority('b2b-scenario:execute')")
    @DeleteMapping("/delete")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public AgreementActionStartResponseV1 delete(@RequestBody AgreementActionRequestV1 request) {
        // Unlike the other actions this one is an HTTP DELETE, but it still reads its agreement
        // list from a JSON request body.
        log.debug("DELETE /api/v1/agreement/delete. Request body: {}", request);
        return startAgreementAction(request, AgreementAction.DELETE);
    }

    @Operation(
        summary = "Get the status of an agreement-action process",
        description = "Returns the current stage, progress logs and timing of a process started by one of the action endpoints. The processId must belong to the caller's organization."
    )
    @PreAuthorize("hasAuthority('b2b-scenario:execute')")
    @GetMapping("/result/{processId}")
    @ResponseStatus(HttpStatus.OK)
    public AgreementActionProcessV1 getAgreementActionProcess(
        @Parameter(description = "Id of the agreement-action process, as returned by an action endpoint.", required = true)
        @PathVariable("processId") String processId
    ) {
        log.debug("GET /api/v1/agreement/result/{}", processId);
        // The organization comes from the current user, not from the request, and is passed with
        // the processId to the inherited lookup.
        String organizationId = userSearchService.retrieveOrganizationId();
        AgreementActionProcessContext context = doGetAgreementProcessForOrganization(processId, organizationId);
        // The shared mapper INSTANCE turns the internal process context into the public V1 shape,
        // so internal fields are not exposed directly.
        return AgreementActionStructMapperV1.INSTANCE.toAgreementActionProcessV1(context);
    }

    /**
     * Shared by the four action endpoints; it returns as soon as the process has been started,
     * without waiting for the outcome.
     */
    private AgreementActionStartResponseV1 startAgreementAction(AgreementActionRequestV1 request, AgreementAction agreementAction) {
        // The request is converted together with the chosen action; the returned processId is the
        // client's only handle to the running process.
        String processId = doRunAgreementAction(request.toAgreementActionProcessRequest(agreementAction));
        // The second field is the polling path: processId p1 gives /api/v1/agreement/result/p1.
        return new AgreementActionStartResponseV1(processId, RESULT_API_PATH_PREFIX + processId);
    }
}
