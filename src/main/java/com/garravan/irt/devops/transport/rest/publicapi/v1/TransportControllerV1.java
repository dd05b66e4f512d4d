/*
 * Exposes the v1 REST endpoints for transports: looking one up, searching, listing those awaiting
 * the current user, processing approvals, starting import, rollback and completion for single
 * transports or batches, and reading back a started process. Each handler first resolves the
 * caller's organization or user through userSearchService and uses it to scope lookups, so a
 * request only reaches transports of the caller's organization. Every mutating handler passes
 * landscapeAccessValidator before it hands work to transportApprovalService or
 * startTransportProcessApi. Starting an execution returns registered process ids, which a client
 * then reads through the process endpoint. The controller keeps no state of its own beyond its
 * injected collaborators.
 */
package com.garravan.irt.devops.transport.rest.publicapi.v1;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.transport.TransportApprovalService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.ExecuteTransportResponseV1;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.ExecuteTransportsResponseV1;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.ProcessApprovalRequestV1;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.ProcessApprovalResponseV1;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.SearchTransportsWithAvailableCurrentUserActionsRequestV1;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.TransportProcessV1;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.TransportStructMapperV1;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.TransportV1;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.TransportsSearchRequestV1;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchRollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteBatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteTransportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.RollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartMultipleTransportProcessesResult;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartSingleTransportProcessResult;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each handler carries its own PreAuthorize authority: read endpoints need transport:read,
 * approval needs transport:approval and execution needs transport:execution, all under the
 * /api/v1/transport base path.
 */
@RestController
@Tag(name = "transports")
@RequestMapping("/api/v1/transport")
@Slf4j
@RequiredArgsConstructor
public class TransportControllerV1 {

    /**
     * These final fields are filled through the constructor that RequiredArgsConstructor
     * generates, so Spring injects all seven collaborators at creation and none can be reassigned
     * afterwards.
     */
    private final UserSearchService userSearchService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final TransportApprovalService transportApprovalService;
    private final TransportSearchService transportSearchService;
    private final TransportModelInitializationService transportModelInitializationService;
    private final StartTransportProcessApi startTransportProcessApi;
    private final TransportProcessManager transportProcessManager;

    @Operation(summary = "Get transport by id or technical id")
    @PreAuthorize("hasAuthority('transport:read')")
    @GetMapping(path = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TransportV1 getTransportById(
        @Schema(description = "Transport id (guid) or technical id") @PathVariable("id") String transportIdOrTechnicalId
    ) {
        log.info("GET /api/v1/transport/{}", transportIdOrTechnicalId);
        // Single-transport handlers pass false for batchMode to both the lookup and the model
        // initialization, so the same flag value governs how the transport is loaded and how its
        // dependents are filled.
        boolean batchMode = false;
        // The organization comes from the authenticated caller and not from the request, so the
        // lookup below can only match transports in that organization.
        String organizationId = userSearchService.retrieveOrganizationId();
        // The path value may be either the guid or the technical id; the result is used below
        // without a null check, so an unknown id must end the request inside this call.
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(
            transportIdOrTechnicalId,
            organizationId,
            batchMode
        );
        // Transport items must have their dependent objects filled before mapping, otherwise the
        // mapper would see them only partly loaded.
        transportModelInitializationService.initDependentObjectsForTransportItems(
            transport,
            organizationId,
            batchMode
        );
        // Tickets are initialized separately from items, and this must also run before the struct
        // mapper converts the entity.
        transportModelInitializationService.initTickets(transport);
        // Conversion goes through the shared MapStruct-style singleton INSTANCE rather than an
        // injected bean.
        return TransportStructMapperV1.INSTANCE.transportToTransportV1(transport);
    }

    @Operation(summary = "Search transports")
    @PreAuthorize("hasAuthority('transport:read')")
    @PostMapping(path = "/search", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<TransportV1> searchTransports(@RequestBody TransportsSearchRequestV1 transportsSearchRequest) {
        log.info("POST /api/v1/transport/search, request body: {}", transportsSearchRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The search criteria receive the caller's organization id here, so a request body cannot
        // widen the search beyond its own organization.
        TransportSearchCriteria transportSearchCriteria = transportsSearchRequest.toTransportSearchCriteria(organizationId);
        // Ticket criteria stay null when the request has no tickets filter, and that null is
        // handed straight to searchByCriteria.
        TicketSearchCriteria ticketSearchCriteria = null;
        if (transportsSearchRequest.getTicketsFilter() != null) {
            ticketSearchCriteria = transportsSearchRequest.getTicketsFilter().toTicketSearchCriteria(organizationId);
        }
        return transportSearchService.searchByCriteria(transportSearchCriteria, ticketSearchCriteria)
            .stream()
            .peek(transport -> {
                if (!transportsSearchRequest.isInitTransportItems()) {
                    transport.setTransportItems(null);
                }
            })
            .map(TransportStructMapperV1.INSTANCE::transportToTransportV1)
            .sorted(Comparator.comparing(TransportV1::getCreationDate).reversed())
            .toList();
    }

    @Operation(summary = "Get transports that are ready for approval for current user")
    @PreAuthorize("hasAuthority('transport:read')")
    @PostMapping(path = "/current-user-approvals", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<TransportV1> getTransportsWithAvailableApprovalForCurrentUser(
        @RequestBody SearchTransportsWithAvailableCurrentUserActionsRequestV1 request
    ) {
        log.info("GET /api/v1/transport/current-user-approvals, request body: {}", request);
        // The whole authorized user is needed here, because both its technical id and its
        // organization id feed the search.
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // The optional tickets filter is converted with the user's own organization id, or passed
        // as null when absent; the user's technical id identifies whose approvals to look for.
        List<Transport> transports = transportSearchService.getTransportsThatRequireApprovalFromCurrentUser(
            request.getTicketsFilter() != null ? request.getTicketsFilter().toTicketSearchCriteria(currentUser.getOrganizationId()) : null,
            currentUser.getTechnicalId(),
            currentUser.getOrganizationId()
        );
        // Post-processing matches searchTransports: items are dropped unless initTransportItems is
        // set, then the results are mapped and ordered newest first by creation date.
        return transports
            .stream()
            .peek(transport -> {
                if (!request.isInitTransportItems()) {
                    transport.setTransportItems(null);
                }
            })
            .map(TransportStructMapperV1.INSTANCE::transportToTransportV1)
            .sorted(Comparator.comparing(TransportV1::getCreationDate).reversed())
            .toList();
    }

    @Operation(summary = "Get transports with available actions for current user")
    @PreAuthorize("hasAuthority('transport:read')")
    @PostMapping(path = "/current-user-actions", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<TransportV1> getTransportsWithAvailableActionsForCurrentUser(
        @RequestBody SearchTransportsWithAvailableCurrentUserActionsRequestV1 request
    ) {
        log.info("POST /api/v1/transport/current-user-actions, request body: {}", request);
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // Takes the same inputs as the approvals lookup, but asks for transports where any next
        // action is open to this user, not only approval.
        List<Transport> transports = transportSearchService.getTransportsThatHaveNextActionAvailableForCurrentUser(
            request.getTicketsFilter() != null ? request.getTicketsFilter().toTicketSearchCriteria(currentUser.getOrganizationId()) : null,
            currentUser.getTechnicalId(),
            currentUser.getOrganizationId()
        );
        // Same item stripping and newest-first ordering as the other list endpoints, so all three
        // list responses share one shape and order.
        return transports
            .stream()
            .peek(transport -> {
                if (!request.isInitTransportItems()) {
                    transport.setTransportItems(null);
                }
            })
            .map(TransportStructMapperV1.INSTANCE::transportToTransportV1)
            .sorted(Comparator.comparing(TransportV1::getCreationDate).reversed())
            .toList();
    }

    @Operation(summary = "Process transport approval")
    @PreAuthorize("hasAuthority('transport:approval')")
    @PostMapping(path = "/{id}/approval", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ProcessApprovalResponseV1 processApproval(
        @Schema(description = "Transport id (guid) or technical id") @PathVariable("id") String transportIdOrTechnicalId,
        @RequestBody ProcessApprovalRequestV1 approvalRequest
    ) {
        log.info("POST /api/v1/transport/{}/approval, request body: {}", transportIdOrTechnicalId, approvalRequest);
        boolean batchMode = false;
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // The transport is resolved first so that the validator and the approval service both
        // receive its internal id, even when the caller sent a technical id.
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(
            transportIdOrTechnicalId,
            currentUser.getOrganizationId(),
            batchMode
        );

        // Landscape access is checked for the PROCESS_APPROVAL operation before either approval
        // path runs; nothing is started unless this call returns normally.
        landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.PROCESS_APPROVAL, transport.getId());

        String responseMsg;
        // The request's async flag picks the service method; both receive identical arguments, so
        // only the call used and the response message differ.
        if (approvalRequest.isAsync()) {
            transportApprovalService.processApprovalAsynchronously(
                transport.getId(),
                approvalRequest,
                currentUser.getOrganizationId(),
                currentUser.getTechnicalId(),
                currentUser.getName()
            );
            // In the async branch the message reports only that processing was started, not that
            // it finished.
            responseMsg = "Approval process was started asynchronously";
        } else {
            transportApprovalService.processApproval(
                transport.getId(),
                approvalRequest,
                currentUser.getOrganizationId(),
                currentUser.getTechnicalId(),
                currentUser.getName()
            );
            // This message is reached only after processApproval returns without throwing.
            responseMsg = "Approval process was completed";
        }
        // Only the message is returned; the approval outcome itself is not part of this response.
        return new ProcessApprovalResponseV1(responseMsg);
    }

    @Operation(summary = "Import transport by id or technical id")
    @PreAuthorize("hasAuthority('transport:execution')")
    @PostMapping(path = "/{id}/import", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ExecuteTransportResponseV1 importTransportById(
        @Schema(description = "Transport id (guid) or technical id") @PathVariable("id") String transportIdOrTechnicalId,
        @Schema(type = "boolean", description = "Has effect only for PI Integration Directory transports, when true, changelist will not be activated automatically during transport.", defaultValue = "false")
        @RequestParam(required = false) boolean doNotActivateChangelist,
        @Schema(type = "boolean", description = "Has effect when landscape has transport workflow LOCKED_VERSION."
            + " When enabled, suppresses some validations during import execution that mark the object as SKIPPED in transport."
            + " Validations that can be suppressed: NOT_ACTUAL_RUNTIME_STATE, ACTIVE_TRANSPORT_WITH_OLDER_DESIGN_STATE_EXISTS.",
            defaultValue = "false")
        @RequestParam(required = false) boolean suppressValidationWhenPossible
    ) {
        // Both query flags are primitive booleans marked not required, so Spring binds a missing
        // parameter as false rather than rejecting the request.
        log.info("POST /api/v1/transport/{}/import?doNotActivateChangelist={}&suppressValidationWhenPossible={}", transportIdOrTechnicalId, doNotActivateChangelist, suppressValidationWhenPossible);
        boolean batchMode = false;
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(
            transportIdOrTechnicalId,
            currentUser.getOrganizationId(),
            batchMode
        );
        // The check uses the IMPORT_TRANSPORT operation on the resolved internal id, and it runs
        // before any process is registered.
        landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.IMPORT_TRANSPORT, transport.getId());
        // ImportRequest carries the two flags along with the caller's name, technical id and
        // organization, so the started process records who triggered it and where.
        StartSingleTransportProcessResult startImportResult = startTransportProcessApi.importTransport(
            ImportRequest.create(
                transport.getId(),
                doNotActivateChangelist,
                suppressValidationWhenPossible,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                batchMode
            )
        );
        // The response holds only the registered process id; a client follows progress through GET
        // /process/{processId}.
        return new ExecuteTransportResponseV1(startImportResult.getRegisteredTransportProcessId());
    }

    @Operation(summary = "Rollback transport by id or technical id. Don't use for transports that were imported in batch.")
    @PreAuthorize("hasAuthority('transport:execution')")
    @PostMapping(path = "/{id}/rollback", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ExecuteTransportResponseV1 rollbackTransportById(
        @Schema(description = "Transport id (guid) or technical id") @PathVariable("id") String transportIdOrTechnicalId
    ) {
        log.info("POST /api/v1/transport/{}/rollback", transportIdOrTechnicalId);
        boolean batchMode = false;
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(
            transportIdOrTechnicalId,
            currentUser.getOrganizationId(),
            batchMode
        );
        // Rollback is validated under its own ROLLBACK_TRANSPORT operation, separate from import,
        // so landscape rules can differ per action.
        landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.ROLLBACK_TRANSPORT, transport.getId());
        // RollbackRequest takes no extra flags; only the transport id and caller identity are
        // forwarded, with batchMode false.
        StartSingleTransportProcessResult startRollbackResult = startTransportProcessApi.rollbackTransport(
            RollbackRequest.create(
                transport.getId(),
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                batchMode
            )
        );
        return new ExecuteTransportResponseV1(startRollbackResult.getRegisteredTransportProcessId());
    }

    @Operation(summary = "Complete transport by id or technical id. Don't use for transports that were imported in batch.")
    @PreAuthorize("hasAuthority('transport:execution')")
    @PostMapping(path = "/{id}/complete", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ExecuteTransportResponseV1 completeTransportById(
        @Schema(description = "Transport id (guid) or technical id") @PathVariable("id") String transportIdOrTechnicalId
    ) {
        log.info("POST /api/v1/transport/{}/complete", transportIdOrTechnicalId);
        boolean batchMode = false;
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(
            transportIdOrTechnicalId,
            currentUser.getOrganizationId(),
            batchMode
        );
        landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.COMPLETE_TRANSPORT, transport.getId());
        // completeTransports accepts a list, so the single resolved id is wrapped in a one-element
        // list.
        StartMultipleTransportProcessesResult startTransportCompletionResults = startTransportProcessApi.completeTransports(
            CompleteTransportRequest.create(
                Collections.singletonList(transport.getId()),
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                batchMode
            )
        );
        // Taking element 0 assumes completeTransports registers at least one process id for the
        // one-element input; an empty list would throw IndexOutOfBoundsException here.
        return new ExecuteTransportResponseV1(startTransportCompletionResults.getRegisteredTransportProcessIds().get(0));
    }

    @Operation(summary = "Import transports in batch")
    @PreAuthorize("hasAuthority('transport:execution')")
    @PostMapping(path = "/batch-import", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ExecuteTransportsResponseV1 importTransportsInBatch(
        @Schema(type = "boolean", description = "Has effect only for PI Integration Directory transports, when true, changelist will not be activated automatically during transport.", defaultValue = "false")
        @RequestParam(required = false) boolean doNotActivateChangelist,
        @RequestBody
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, type = "array", example = "[\"guid1\", \"guid2\"]", description = "Transport ids (guids)")
        List<String> transportIds
    ) {
        log.debug("POST /api/v1/transport/batch-import?doNotActivateChangelists={}. Body: {}", doNotActivateChangelist, transportIds);
        // Batch import validates the raw id list from the body before fetching the user, and no
        // lookup turns technical ids into guids, so the ids are expected to be guids as the schema
        // describes.
        landscapeAccessValidator.validateByTransportIds(LandscapeAccessValidator.Operation.IMPORT_TRANSPORTS_IN_BATCH, transportIds);
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // The final argument is a literal false, the same value the single-transport handlers pass
        // through their batchMode variable.
        StartMultipleTransportProcessesResult startBatchImportResult = startTransportProcessApi.importTransportsInBatch(
            BatchImportRequest.create(
                transportIds,
                doNotActivateChangelist,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
            )
        );
        // One process id comes back per started transport process, as reported by the batch import
        // result.
        return new ExecuteTransportsResponseV1(startBatchImportResult.getRegisteredTransportProcessIds());
    }

    @Operation(summary = "Rollback transports that were executed with batch import")
    @PreAuthorize("hasAuthority('transport:execution')")
    @PostMapping(path = "/batch-rollback", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ExecuteTransportsResponseV1 rollbackTransportsInBatch(@RequestParam String batchId) {
        log.debug("POST /api/v1/transport/batch-rollback?batchId={}", batchId);
        // Batch operations are validated by batch id instead of transport ids; batchId is a
        // required request parameter, so Spring rejects calls that omit it before this runs.
        landscapeAccessValidator.validateByTransportBatchId(LandscapeAccessValidator.Operation.ROLLBACK_TRANSPORTS_IN_BATCH, batchId);
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // Rollback of a batch is addressed only by batch id; working out which transports belong
        // to the batch is left to startTransportProcessApi.
        StartMultipleTransportProcessesResult startBatchRollbackResult = startTransportProcessApi.rollbackTransportsInBatch(
            BatchRollbackRequest.create(
                batchId,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
            )
        );
        // Returns every process id that the batch rollback registered, in the order the result
        // gives them.
        return new ExecuteTransportsResponseV1(startBatchRollbackResult.getRegisteredTransportProcessIds());
    }

    @Operation(summary = "Complete transports that were executed with batch import")
    @PreAuthorize("hasAuthority('transport:execution')")
    @PostMapping(path = "/batch-complete", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ExecuteTransportsResponseV1 completeBatchImport(@RequestParam String batchId) {
        log.debug("POST /api/v1/transport/batch-complete?batchId={}", batchId);
        // Completing a batch import uses its own COMPLETE_BATCH_IMPORT operation, separate from
        // the single COMPLETE_TRANSPORT check.
        landscapeAccessValidator.validateByTransportBatchId(LandscapeAccessValidator.Operation.COMPLETE_BATCH_IMPORT, batchId);
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // Unlike completeTransportById, all registered ids are returned rather than just the
        // first, since a batch may start several processes.
        StartMultipleTransportProcessesResult startTransportCompletionResults = startTransportProcessApi.completeBatchImport(
            CompleteBatchImportRequest.create(
                batchId,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
            )
        );
        return new ExecuteTransportsResponseV1(startTransportCompletionResults.getRegisteredTransportProcessIds());
    }

    @Operation(summary = "Get transport process result by process id")
    @PreAuthorize("hasAuthority('transport:read')")
    @GetMapping(path = "/process/{processId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TransportProcessV1 getTransportProcessById(
        @Schema(description = "Transport process id") @PathVariable("processId") String transportProcessId
    ) {
        log.info("GET /api/v1/transport/process/{}", transportProcessId);
        // An absent process is turned into null so that the missing case and the
        // foreign-organization case below share one exit.
        TransportProcess transportProcess = transportProcessManager.getTransportProcess(transportProcessId).orElse(null);
        // The organization is read only when a process exists, because && short-circuits; a
        // process owned by another organization is answered exactly like a missing one.
        if (transportProcess != null && userSearchService.retrieveOrganizationId().equals(transportProcess.getOrganizationId())) {
            return TransportStructMapperV1.INSTANCE.transportProcessToTransportProcessV1(transportProcess);
        }
        // Reached both when no process exists and when it belongs to another organization, so the
        // caller gets the same not-found error either way.
        throw new ObjectNotFoundException(String.format("Couldn't find TransportProcess with requestId %s", transportProcessId));
    }

}
