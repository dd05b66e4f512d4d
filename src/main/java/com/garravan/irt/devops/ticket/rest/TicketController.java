/*
 * Serves the HTTP endpoints under /api/ticket for finding tickets, creating, updating, deleting
 * and moving them between stages, linking tracked objects, alerts and test cases, starting test
 * runs, building and downloading reports, and starting or finishing transports. Most handlers
 * follow one pattern: log the call, check landscape access for the ticket or landscape involved,
 * read the organization and user from the current session, hand the work to one injected service,
 * and wrap the result in a ResponseDto. Single-ticket stage changes first ask whether the ticket
 * belongs to a batch and, if so, return the batch for selection instead of changing anything.
 * Report building and transport creation are two-step: one call starts the work, a later call
 * fetches the result.
 */
package com.garravan.irt.devops.ticket.rest;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.dto.request.AttachAlertsToTicketRequest;
import com.garravan.irt.common.dto.request.AttachDependentObjectsRequest;
import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.dto.request.LinkTicketWithTestCasesRequest;
import com.garravan.irt.common.dto.request.UpdateTicketRequest;
import com.garravan.irt.common.dto.response.GetTicketsByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.RuntimeStatisticsServiceFacade;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketAlertsLinkingService;
import com.garravan.irt.devops.ticket.TicketBatchStatusTransitionService;
import com.garravan.irt.devops.ticket.TicketCreationService;
import com.garravan.irt.devops.ticket.TicketDeletionService;
import com.garravan.irt.devops.ticket.TicketReportService;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;
import com.garravan.irt.devops.ticket.TicketTestCasesLinkingService;
import com.garravan.irt.devops.ticket.TicketTestCasesSearchService;
import com.garravan.irt.devops.ticket.TicketTestSuiteRunningService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsLinkingService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsSearchService;
import com.garravan.irt.devops.ticket.TicketUpdateService;
import com.garravan.irt.devops.ticket.dto.TicketTransition;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsRequest;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsToTicketRequest;
import com.garravan.irt.devops.ticket.dto.request.CreateDevelopmentTicketsRequest;
import com.garravan.irt.devops.ticket.dto.request.ResolveTicketInBatchModeRequest;
import com.garravan.irt.devops.ticket.dto.request.ReuseExistingTicketAsNextTicketForTransportRequest;
import com.garravan.irt.devops.ticket.dto.response.AttachTrackedObjectsResult;
import com.garravan.irt.devops.ticket.dto.response.AttachTrackedObjectsToTicketResponse;
import com.garravan.irt.devops.ticket.dto.response.BatchTicketsResolutionResult;
import com.garravan.irt.devops.ticket.dto.response.GetTicketsForTicketTransitionSelectionResponse;
import com.garravan.irt.devops.ticket.dto.response.LookupTestCasesForTicketResponse;
import com.garravan.irt.devops.ticket.dto.response.TicketDtoForTicketTransitionSelection;
import com.garravan.irt.devops.ticket.dto.response.TicketRunningResult;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.RunTicketOnTestSystemsRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketsSearchRequestV1;
import com.garravan.irt.devops.ticket.rest.request.TicketFilterRequest;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.dto.request.MigrateTransportConfigurationsRequest;
import com.garravan.irt.devops.transport.dto.request.StartTransportsForTicketsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationMigrationService;
import com.garravan.irt.devops.transportsoverview.service.TransportHistoryEdgeService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.UserPermissions;
import com.garravan.irt.service.LicenseService;

import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/ticket")
public class TicketController extends AbstractTicketController {

    /**
     * Ticket services this controller delegates to; each handler uses one or two of them and keeps
     * no state of its own between requests, so the final fields are only read after construction.
     */
    private final TicketSearchService ticketSearchService;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final TicketCreationService ticketCreationService;
    private final TicketUpdateService ticketUpdateService;
    private final TicketStatusTransitionService ticketStatusTransitionService;
    private final TicketTestCasesSearchService ticketTestCasesSearchService;
    private final TicketTestCasesLinkingService ticketTestCasesLinkingService;
    private final TicketTestSuiteRunningService ticketTestSuiteRunningService;
    private final TicketAlertsLinkingService ticketAlertsLinkingService;

    /**
     * Transport services used by the transport endpoints: createTransportsProcessApi both starts
     * transport creation and later reports its outcome by request id, and the migration service
     * returns a count that ends up in the response message.
     */
    private final CreateTransportsProcessApi createTransportsProcessApi;
    private final TransportConfigurationMigrationService transportConfigurationMigrationService;

    private final TicketReportService ticketReportService;
    private final TicketBatchStatusTransitionService ticketBatchStatusTransitionService;
    private final TicketDeletionService ticketDeletionService;

    /**
     * Used only by getTicketById, where a failed license check turns the export flag off instead
     * of failing the request.
     */
    private final LicenseService licenseService;
    /**
     * Camel producer used only by buildTicketReport to send a report request into a route rather
     * than building the report on the HTTP thread.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Used only by getTicketReport to load a stored report by id within the caller's organization.
     */
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    /**
     * Used only by getTicketById to add run statistics to the ticket's last testing template run.
     */
    private final RuntimeStatisticsServiceFacade runtimeStatisticsServiceFacade;

    /**
     * Used only by getAvailableTicketsForReuse.
     */
    private final TransportHistoryEdgeService transportHistoryEdgeService;
    /**
     * Used only by substituteChangeByValue to load the user-name mapping for an organization.
     */
    private final UserDao userDao;


    /**
     * Receives 23 dependencies; three go to the superclass and the remaining twenty are stored in
     * the final fields above, so every field is set once and never reassigned.
     */
    public TicketController(
        TicketSearchService ticketSearchService,
        TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService,
        TicketCreationService ticketCreationService,
        TicketUpdateService ticketUpdateService,
        TicketStatusTransitionService ticketStatusTransitionService,
        TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService,
        TicketTestCasesSearchService ticketTestCasesSearchService,
        TicketTestCasesLinkingService ticketTestCasesLinkingService,
        TicketTestSuiteRunningService ticketTestSuiteRunningService,
        TicketAlertsLinkingService ticketAlertsLinkingService,
        CreateTransportsProcessApi createTransportsProcessApi,
        TransportConfigurationMigrationService transportConfigurationMigrationService,
        UserSearchService userSearchService,
        TicketReportService ticketReportService,
        TicketBatchStatusTransitionService ticketBatchStatusTransitionService,
        TicketDeletionService ticketDeletionService,
        LicenseService licenseService,
        LandscapeAccessValidator landscapeAccessValidator,
        ProducerTemplate producerTemplate,
        BlobStoreEntryMapper blobStoreEntryMapper,
        RuntimeStatisticsServiceFacade runtimeStatisticsServiceFacade,
        TransportHistoryEdgeService transportHistoryEdgeService,
        UserDao userDao
    ) {
        // The superclass call must come first in a Java constructor; it stores the user search
        // service, landscape validator and tracked-object linking service that many handlers below
        // use.
        super(userSearchService, landscapeAccessValidator, ticketTrackedObjectsLinkingService);
        this.ticketSearchService = ticketSearchService;
        this.ticketTrackedObjectsSearchService = ticketTrackedObjectsSearchService;
        this.ticketCreationService = ticketCreationService;
        this.ticketUpdateService = ticketUpdateService;
        this.ticketStatusTransitionService = ticketStatusTransitionService;
        this.ticketTestCasesSearchService = ticketTestCasesSearchService;
        this.ticketTestCasesLinkingService = ticketTestCasesLinkingService;
        this.ticketTestSuiteRunningService = ticketTestSuiteRunningService;
        this.ticketAlertsLinkingService = ticketAlertsLinkingService;
        this.createTransportsProcessApi = createTransportsProcessApi;
        this.transportConfigurationMigrationService = transportConfigurationMigrationService;
        this.ticketReportService = ticketReportService;
        this.ticketBatchStatusTransitionService = ticketBatchStatusTransitionService;
        this.ticketDeletionService = ticketDeletionService;
        this.licenseService = licenseService;
        this.producerTemplate = producerTemplate;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.runtimeStatisticsServiceFacade = runtimeStatisticsServiceFacade;
        this.transportHistoryEdgeService = transportHistoryEdgeService;
        this.userDao = userDao;
    }

    /**
     * Converts the public search request into criteria scoped to the caller's organization, so
     * results never cross organizations even if the body names another one. The editable flag is
     * true when the caller holds any of the three roles checked, and lets the client decide
     * whether to offer editing.
     */
    @PostMapping( path = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTickets(@RequestBody TicketsSearchRequestV1 ticketsSearchRequestV1) {
        log.info("GET /api/ticket");
        // The false second argument is passed unchanged to the search service; the short-info
        // endpoint below calls a different service method without it.
        List<Ticket> tickets = ticketSearchService.searchByCriteria(
            ticketsSearchRequestV1.toTicketSearchCriteria(userSearchService.retrieveOrganizationId()),
            false
        );
        log.debug("GET /api/ticket successfully finished");
        return ResponseDto.create().data(tickets)
            .editable(AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager"));
    }

    /**
     * Same criteria conversion as searchTickets but returns the lighter TicketShortInfo records
     * and sets no editable flag or permissions, so clients needing rights must get them elsewhere.
     */
    @PostMapping( path = "/short-info/search")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTicketShortInfos(@RequestBody TicketsSearchRequestV1 ticketsSearchRequestV1) {
        log.info("POST /api/ticket/short-info/search: {}", ticketsSearchRequestV1);
        List<TicketShortInfo> ticketShortInfos = ticketSearchService.searchShortInfosByCriteria(
            ticketsSearchRequestV1.toTicketSearchCriteria(userSearchService.retrieveOrganizationId())
        );
        log.debug("POST /api/ticket/short-info/search successfully finished");
        return ResponseDto.create().data(ticketShortInfos);
    }

    /**
     * Filter-based listing that returns the service's response object plus a UserPermissions
     * block. The landscape part of the permissions is passed as false because the result spans
     * many tickets and no single landscape is checked, unlike getTicketById.
     */
    @PostMapping( value = "/filter", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTicketsByFilter(@RequestBody TicketFilterRequest ticketFilterRequest) {
        TicketFilter ticketFilter = ticketFilterRequest.toTicketFilter(userSearchService.retrieveOrganizationId());
        GetTicketsByFilterResponse responseData = ticketSearchService.getTicketsByFilter(ticketFilter);
        boolean adminOrDevopsOperatorOrDevopsManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager");
        UserPermissions userPermissions = UserPermissions.initForTickets(
            adminOrDevopsOperatorOrDevopsManager,
            false
        );
        return ResponseDto.create().data(responseData).userPermissions(userPermissions);
    }

    /**
     * Lists the tickets that contain the given tracked object within the caller's organization,
     * with the same three-role editable flag as searchTickets.
     */
    @GetMapping( path = "/tracked-object-id/{trackedObjectId}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto selectTicketsByTrackedObjectId(@PathVariable("trackedObjectId") String trackedObjectId) {
        log.info("GET /api/ticket/tracked-object-id/{}", trackedObjectId);
        List<Ticket> tickets = ticketSearchService.getTicketsByTrackedObjectId(trackedObjectId, userSearchService.retrieveOrganizationId());
        log.debug("GET /api/ticket/tracked-object-id/{} successfully finished: {}", trackedObjectId, tickets);
        return ResponseDto.create().data(tickets)
            .editable(AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager"));
    }

    /**
     * Returns a map from each requested ticket id to the set of tracked-object group ids attached
     * to it; the request body is a plain JSON array of ticket ids.
     */
    @PostMapping( path = "/attached-tracked-object-group-ids")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAttachedTrackedObjectGroupIdsByTicketIds(@RequestBody List<String> ticketIds) {
        log.info("POST /api/ticket/attached-tracked-object-group-ids: {}", ticketIds);
        Map<String, Set<String>> ticketIdToTrackedObjectGroupIds = ticketTrackedObjectsSearchService.getAttachedTrackedObjectGroupIdsByTicketIds(
            ticketIds,
            userSearchService.retrieveOrganizationId()
        );
        log.debug("POST /api/ticket/attached-tracked-object-group-ids successfully finished");
        return ResponseDto.create().data(ticketIdToTrackedObjectGroupIds);
    }

    /**
     * Landscape access is checked against the main landscape id in the request because the ticket
     * has no id yet; a failed check stops the call before anything is created. The creator is
     * recorded by the current user's email. LicenseException is declared, so a license failure in
     * creation propagates to the caller.
     */
    @PostMapping( produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto createTicket(@RequestBody CreateTicketRequest createTicketRequest) throws LicenseException {
        log.info("POST /api/ticket: {}", createTicketRequest);
        landscapeAccessValidator.validateByLandscapeId(
            LandscapeAccessValidator.Operation.CREATE_TICKET, createTicketRequest.getMainLandscapeId()
        );
        Ticket createdTicket = ticketCreationService.createTicket(
            createTicketRequest, userSearchService.retrieveCurrentUserEmail(), userSearchService.retrieveOrganizationId()
        );
        log.debug("POST /api/ticket: {} successfully finished", createTicketRequest);
        return ResponseDto.create()
            .data(createdTicket)
            .message("Ticket was successfully created");
    }

    /**
     * Validates access through the ticket id in the request body, then attaches the listed alerts;
     * the response carries only a message, not the updated ticket.
     */
    @PostMapping( path = "/attach-alerts", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto attachAlerts(@RequestBody AttachAlertsToTicketRequest attachAlertsToTicketRequest) throws LicenseException {
        log.info("POST /api/ticket/attach-alerts: {}", attachAlertsToTicketRequest);
        landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.ATTACH_ALERTS_TO_TICKET, attachAlertsToTicketRequest.getTicketId()
        );
        ticketAlertsLinkingService.attachAlerts(attachAlertsToTicketRequest, userSearchService.retrieveOrganizationId());
        log.debug("POST /api/ticket/attach-alerts: {}", attachAlertsToTicketRequest);
        return ResponseDto.create().message("Alert(s) was/were successfully attached to the Ticket");
    }

    /**
     * Access is validated with the id taken from the nested ticket in the body, so a request
     * without a ticket object fails at the validation line before the update service is called.
     */
    @PutMapping( produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateTicket(@RequestBody UpdateTicketRequest updateTicketRequest) {
        log.info("PUT /api/ticket: {}", updateTicketRequest);
        landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.UPDATE_TICKET, updateTicketRequest.getTicket().getId()
        );
        ticketUpdateService.updateTicket(updateTicketRequest, userSearchService.retrieveOrganizationId());
        log.debug("PUT /api/ticket {} successfully finished", updateTicketRequest);
        return ResponseDto.create().message("Ticket was successfully updated");
    }

    /**
     * Starts the ticket's test cases on the requested test systems. The path value can be either a
     * ticket id or a technical ticket id; the service resolves which. The polling switch arrives
     * as a string and is parsed here rather than bound as a boolean.
     */
    @PostMapping( value = "/{ticketIdOrTechnicalTicketId}/run", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto runTicket(
        @PathVariable("ticketIdOrTechnicalTicketId") String ticketIdOrTechnicalTicketId,
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
        @RequestBody RunTicketOnTestSystemsRequestV1 runTicketRequest
    ) {
        log.info("POST /api/ticket/{}/run?disableAutomaticPolling={}. Request body: {}",
            ticketIdOrTechnicalTicketId, disableAutomaticPolling, runTicketRequest
        );
        // Must run before getRunOnCriteriaList is read: it fills the request's run-on criteria
        // from its test system ids, and without it the service would receive the list as it was
        // before conversion.
        runTicketRequest.convertTestSystemIdsToRunOnCriteriaList();
        // Boolean.parseBoolean ignores case and treats anything other than "true" as false, so
        // "TRUE" disables polling while "yes" or "1" leaves it on.
        TicketRunningResult ticketRunningResult = ticketTestSuiteRunningService.runTicket(
            ticketIdOrTechnicalTicketId,
            runTicketRequest.getRunOnCriteriaList(),
            userSearchService.retrieveOrganizationId(),
            Boolean.parseBoolean(disableAutomaticPolling)
        );
        log.debug("POST /api/ticket/{}/run successfully finished", ticketIdOrTechnicalTicketId);
        String message;
        // With two preparation warnings "A" and "B" the message becomes "Ticket's test cases were
        // successfully started with warnings: " followed by A and B on separate lines; with none
        // it is the plain success text.
        if (CollectionUtils.isNotEmpty(ticketRunningResult.getTestCasePreparationWarnings())) {
            message = String.format(
                "Ticket's test cases were successfully started with warnings: \n %s",
                StringUtils.join(ticketRunningResult.getTestCasePreparationWarnings(), "\n"));
        } else {
            message = "Ticket's test cases were successfully started";
        }
        // The warnings are also returned as a separate list, and the testing template run id is
        // exposed as a custom property so the client can follow the started run.
        return ResponseDto.create().message(message)
            .warnings(ticketRunningResult.getTestCasePreparationWarnings())
            .customProperty("testingTemplateRunId", ticketRunningResult.getTestingTemplateRunId());
    }

    /**
     * Moves one ticket back a stage. Before doing so it asks the batch service which tickets share
     * the ticket's batch for the TO_DEVELOPMENT transition.
     */
    @PostMapping( value = "/{id}/move-to-prev-stage", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto moveTicketToPrevStage(@PathVariable("id") String ticketId) {
        log.info("POST /api/ticket/{}/move-to-prev-stage", ticketId);
        landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.MOVE_TICKET_TO_PREV_STAGE, ticketId
        );
        String organizationId = userSearchService.retrieveOrganizationId();
        List<TicketDtoForTicketTransitionSelection> ticketDtoForTicketTransitionSelectionList =
            ticketBatchStatusTransitionService.getTicketsForBatchResolution(ticketId, organizationId, TicketTransition.TO_DEVELOPMENT);
        // With more than one ticket in the list the ticket is not moved; the list is returned so
        // the client can choose statuses and call a batch endpoint instead. With zero or one entry
        // the single move goes ahead, so a list of size 2 stops here while size 1 continues.
        if (ticketDtoForTicketTransitionSelectionList.size() > 1) {
            log.debug("{} tickets should be resolved in the same batch operation", ticketDtoForTicketTransitionSelectionList.size());
            return ResponseDto.create().data(new GetTicketsForTicketTransitionSelectionResponse(ticketDtoForTicketTransitionSelectionList));
        }

        // The previous-stage move receives both the user name and email, whereas
        // moveTicketToNextStage below receives only the name.
        ticketStatusTransitionService.moveTicketToPrevStage(
            ticketId,
            organizationId,
            userSearchService.retrieveCurrentUserName(),
            userSearchService.retrieveCurrentUserEmail()
        );

        log.debug("POST /api/ticket/{}/move-to-prev-stage successfully finished", ticketId);
        return ResponseDto.create().message("Ticket has been moved to prev stage");
    }

    /**
     * Mirrors moveTicketToPrevStage, but the batch lookup uses the RESOLVE transition and a single
     * ticket is moved forward instead of back.
     */
    @PostMapping( value = "/{id}/move-to-next-stage", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto moveTicketToNextStage(@PathVariable("id") String ticketId) {
        log.info("POST /api/ticket/{}/move-to-next-stage", ticketId);
        landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.MOVE_TICKET_TO_NEXT_STAGE, ticketId
        );
        String organizationId = userSearchService.retrieveOrganizationId();

        List<TicketDtoForTicketTransitionSelection> ticketDtoForTicketTransitionSelectionList =
            ticketBatchStatusTransitionService.getTicketsForBatchResolution(ticketId, organizationId, TicketTransition.RESOLVE);
        if (ticketDtoForTicketTransitionSelectionList.size() > 1) {
            log.debug("{} tickets should be resolved in the same batch operation", ticketDtoForTicketTransitionSelectionList.size());
            return ResponseDto.create().data(new GetTicketsForTicketTransitionSelectionResponse(ticketDtoForTicketTransitionSelectionList));
        }

        ticketStatusTransitionService.moveTicketToNextStage(
            ticketId,
            organizationId,
            userSearchService.retrieveCurrentUserName()
        );

        log.debug("POST /api/ticket/{}/move-to-next-stage successfully finished", ticketId);
        return ResponseDto.create().message("Ticket has been moved to next stage");
    }

    /**
     * Resolves a chosen set of tickets in one call. Every ticket id in the request items is
     * checked for landscape access first, so one inaccessible ticket rejects the whole request
     * before any status changes.
     */
    @PostMapping( value = "/resolve-tickets", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resolveTickets(@RequestBody ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest) {
        log.info("POST /api/ticket/resolve-tickets. Body: {}", resolveTicketInBatchModeRequest);
        landscapeAccessValidator.validateByTicketIds(
            LandscapeAccessValidator.Operation.RESOLVE_TICKETS_IN_BATCH_MODE,
            Utils.getValuesList(resolveTicketInBatchModeRequest.getItems(), ResolveTicketInBatchModeRequest.Item::getTicketId)
        );
        // The service transitions the tickets that need no further choice and reports resolved
        // ids, ids no longer found, and tickets still awaiting a status selection; all three shape
        // the response message.
        BatchTicketsResolutionResult batchTicketsResolutionResult = ticketBatchStatusTransitionService.transitionTicketsThatAreReady(
            resolveTicketInBatchModeRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName(),
            userSearchService.retrieveCurrentUserEmail()
        );

        return ResponseDto.create()
            .data(batchTicketsResolutionResult)
            .message(buildBatchResolutionMessage(batchTicketsResolutionResult, resolveTicketInBatchModeRequest.getItems().size(), "resolved"));
    }

    /**
     * Single-ticket cancel with the same batch guard as the stage moves, using the CANCEL
     * transition; a batch of more than one ticket is returned for selection instead of being
     * canceled.
     */
    @PostMapping( value = "/{id}/cancel", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cancelTicket(@PathVariable("id") String ticketId) {
        log.info("POST /api/ticket/{}/cancel", ticketId);
        landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.CANCEL_TICKET, ticketId
        );
        String organizationId = userSearchService.retrieveOrganizationId();

        List<TicketDtoForTicketTransitionSelection> ticketDtoForTicketTransitionSelectionList =
            ticketBatchStatusTransitionService.getTicketsForBatchResolution(ticketId, organizationId, TicketTransition.CANCEL);
        if (ticketDtoForTicketTransitionSelectionList.size() > 1) {
            log.debug("{} tickets should be resolved in the same batch operation", ticketDtoForTicketTransitionSelectionList.size());
            return ResponseDto.create().data(new GetTicketsForTicketTransitionSelectionResponse(ticketDtoForTicketTransitionSelectionList));
        }

        ticketStatusTransitionService.cancelTicket(
            ticketId,
            organizationId,
            userSearchService.retrieveCurrentUserName(),
            userSearchService.retrieveCurrentUserEmail()
        );

        log.debug("POST /api/ticket/{}/cancel successfully finished", ticketId);
        return ResponseDto.create().message("Ticket was successfully canceled");
    }

    /**
     * Uses the same request type and the same transitionTicketsThatAreReady call as
     * resolveTickets; only the access-check operation and the verb in the message differ, so which
     * transition is applied depends on the request contents and the service.
     */
    @PostMapping( value = "/cancel-tickets", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cancelTickets(@RequestBody ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest) {
        log.info("POST /api/ticket/cancel-tickets. Body: {}", resolveTicketInBatchModeRequest);
        landscapeAccessValidator.validateByTicketIds(
            LandscapeAccessValidator.Operation.CANCEL_TICKET,
            Utils.getValuesList(resolveTicketInBatchModeRequest.getItems(), ResolveTicketInBatchModeRequest.Item::getTicketId)
        );
        BatchTicketsResolutionResult batchTicketsResolutionResult = ticketBatchStatusTransitionService.transitionTicketsThatAreReady(
            resolveTicketInBatchModeRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName(),
            userSearchService.retrieveCurrentUserEmail()
        );

        return ResponseDto.create()
            .data(batchTicketsResolutionResult)
            .message(buildBatchResolutionMessage(batchTicketsResolutionResult, resolveTicketInBatchModeRequest.getItems().size(), "canceled"));
    }

    /**
     * Resolves all tickets of the request through resolveTicketsInTheSameBatch and reports only
     * how many tickets changed status; unlike resolveTickets, no result object is returned in the
     * data.
     */
    @PostMapping(value = "/resolve-in-batch-mode", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resolveTicketsInBatchMode(
        @RequestBody ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest
    ) {
        log.info("POST /api/ticket/resolve-in-batch-mode. Body: {}", resolveTicketInBatchModeRequest);
        landscapeAccessValidator.validateByTicketIds(
            LandscapeAccessValidator.Operation.RESOLVE_TICKETS_IN_BATCH_MODE,
            Utils.getValuesList(resolveTicketInBatchModeRequest.getItems(), ResolveTicketInBatchModeRequest.Item::getTicketId)
        );
        int numberOfTicketsThatChangedStatus = ticketBatchStatusTransitionService.resolveTicketsInTheSameBatch(
            resolveTicketInBatchModeRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName(),
            userSearchService.retrieveCurrentUserEmail()
        );
        return ResponseDto.create().message(String.format("%d ticket(s) statuses were updated", numberOfTicketsThatChangedStatus));
    }

    /**
     * Restricted to two roles, narrower than most write endpoints here. Access is checked for
     * every id before deletion; the response echoes the requested ids as data, while the message
     * shows the service's count, which can be lower if some ids were not deleted.
     */
    @DeleteMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTickets(@RequestBody List<String> ticketIds) {
        log.info("DELETE /api/ticket: {}", ticketIds);
        landscapeAccessValidator.validateByTicketIds(LandscapeAccessValidator.Operation.DELETE_TICKET, ticketIds);
        int deletedTicketsNumber = ticketDeletionService.deleteTickets(
            ticketIds, userSearchService.retrieveOrganizationId()
        );
        log.debug("DELETE /api/ticket successfully finished: {} tickets were deleted", deletedTicketsNumber);
        return ResponseDto.create()
            .data(ticketIds)
            .message(String.format("%d ticket(s) was/were successfully deleted", deletedTicketsNumber));
    }

    /**
     * Builds the full ticket view: it loads the ticket, then enriches it in place with display
     * names, run statistics and batch siblings before computing permissions. Each enrichment step
     * changes the loaded Ticket object, so the order only matters in that all steps must finish
     * before the object is put into the response.
     */
    @GetMapping( path = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTicketById(@PathVariable("id") String id) {
        log.info("GET /api/ticket/{}", id);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Export starts as available and is switched off only when the license end-date check
        // throws; the exception is swallowed so an expired license limits export but never blocks
        // viewing.
        boolean exportToPitIsAvailable = true;
        try {
            licenseService.validateTestingLicenseEndDate(organizationId, false);
        } catch (LicenseException ex) {
            exportToPitIsAvailable = false;
        }

        // The two boolean flags are passed through unchanged to the search service, which decides
        // how much of the ticket to initialize.
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(
            id, 
            organizationId, 
            true, 
            false
        );
        // Rewrites the change-by user names of the ticket's tracked objects, then the loop repeats
        // this one level down for each object's child list; grandchildren are not visited.
        substituteChangeByValue(ticket.getCttProObjects(),organizationId);
        for(TrackedObject trackedObject:ticket.getCttProObjects()){
            // Objects with a null or empty child list are skipped, so substituteChangeByValue is
            // never called with an empty list from here.
            if(CollectionUtils.isEmpty(trackedObject.getChildObjects())){
                continue;
            }
            substituteChangeByValue(trackedObject.getChildObjects(),organizationId);
        }

        // Statistics are fetched only when the ticket has a last testing template run with at
        // least one test run, avoiding the statistics call for tickets never run.
        if(ticket.getLastTestingTemplateRun() != null && CollectionUtils.isNotEmpty(ticket.getLastTestingTemplateRun().getTestRuns()))
        {
            Map<String,TestRunStatistics> testRunStatistics = runtimeStatisticsServiceFacade.getTestRunStatistics(organizationId);
            TestRunStatistics.enrichTestRunsWithStatistics(ticket.getLastTestingTemplateRun().getTestRuns(), testRunStatistics);
        }

        // The creator is stored as an email and looked up to get a display name; if no user is
        // found the display name is left as loaded.
        User user = userSearchService.getUserWithRolesByEmail(ticket.getCreatedBy());
        if(user != null){
            ticket.setCreatedByDisplayedName(user.getName());
        }

        // Attaches the other tickets sharing this ticket's batch so the client can show them
        // alongside it.
        List<TicketShortInfo> ticketsRelatedToTheSameBatch = ticketBatchStatusTransitionService.getTicketsRelatedToTheSameBatch(ticket, organizationId);
        ticket.setTicketsRelatedToTheSameBatch(ticketsRelatedToTheSameBatch);

        // Landscape permission is decided for this ticket's main landscape and combined with the
        // role check, so a role holder without landscape access gets different permissions than
        // one with it.
        boolean workWithLandscape = landscapeAccessValidator.checkIfUserCanWorkWithLandscape(ticket.getMainLandscapeId());
        boolean adminOrDevopsOperatorOrDevopsManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager");
        UserPermissions userPermissions = UserPermissions.initForTickets(
            adminOrDevopsOperatorOrDevopsManager,
            workWithLandscape
        );
        log.debug("GET /api/ticket/{} successfully finished: {}", id, ticket);
        // The export flag is sent as the string "true" or "false" because custom properties are
        // set from strings here.
        return ResponseDto
            .create()
            .data(ticket)
            .userPermissions(userPermissions)
            .customProperty("exportToPitIsAvailable", Boolean.toString(exportToPitIsAvailable));
    }

    /**
     * Replaces the ticket's links to test cases with those described in the body, after checking
     * landscape access for the ticket.
     */
    @PostMapping(
        path = "/{id}/change-links",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto changeLinksForTicket(
        @PathVariable("id") String id,
        @RequestBody LinkTicketWithTestCasesRequest linkTicketWithTestCasesRequest
    ) {
        log.info("POST /api/ticket/{}/change-links: {}", id, linkTicketWithTestCasesRequest);
        landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.LINK_TICKET_WITH_TESTCASES, id
        );
        ticketTestCasesLinkingService.linkTicketWithTestCases(id, linkTicketWithTestCasesRequest, userSearchService.retrieveOrganizationId());
        log.debug("POST /api/ticket/{}/change-links successfully finished {}", id, linkTicketWithTestCasesRequest);
        return ResponseDto.create().message("Links were successfully changed");
    }

    /**
     * Delegates to the inherited doAttachTrackedObjects and converts its result with
     * AttachTrackedObjectsToTicketResponse.from, so the client receives that response shape rather
     * than the raw result returned by the sibling attach endpoints.
     */
    @PostMapping(
        path = "/attach-tracked-objects",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto attachTrackedObjects(
        @RequestBody AttachTrackedObjectsToTicketRequest attachTrackedObjectsToTicketRequest
    ) {
        log.info("POST /api/ticket/attach-tracked-objects. Request body: {}", attachTrackedObjectsToTicketRequest);
        AttachTrackedObjectsResult attachTrackedObjectsResult = doAttachTrackedObjects(attachTrackedObjectsToTicketRequest);
        log.debug("POST /api/ticket/attach-tracked-objects successfully finished");
        return ResponseDto.create().data(AttachTrackedObjectsToTicketResponse.from(attachTrackedObjectsResult));
    }

    /**
     * Reuses an existing ticket as the next ticket of a transport, attaching the given tracked
     * objects. The request's ids and target landscape are passed through along with three true
     * flags and the caller's organization; the service returns the same result type as the attach
     * endpoints.
     */
    @PostMapping(
        path = "/reuse-existing-ticket-as-next-ticket-for-transport",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto reuseExistingTicketAsNextTicketForTransport(
        @RequestBody ReuseExistingTicketAsNextTicketForTransportRequest reuseExistingTicketRequest
    ) {
        log.info("POST /api/ticket/reuse-existing-ticket-as-next-ticket-for-transport. Request body: {}",
            reuseExistingTicketRequest
        );
        AttachTrackedObjectsResult attachTrackedObjectsResult = ticketUpdateService.reuseExistingTicketAsNextTicketForTransport(
            reuseExistingTicketRequest.getTicketId(),
            reuseExistingTicketRequest.getTrackedObjectIds(),
            reuseExistingTicketRequest.getPreviousTicketId(),
            reuseExistingTicketRequest.getTransportId(),
            reuseExistingTicketRequest.getTargetLandscapeId(),
            true,
            true,
            userSearchService.retrieveOrganizationId(),
            true
        );
        log.debug("POST /api/ticket/reuse-existing-ticket-as-next-ticket-for-transport");
        return ResponseDto.create().data(attachTrackedObjectsResult);
    }

    /**
     * Attaches the newest versions of the listed tracked objects to the ticket after an access
     * check for the ticket.
     */
    @PostMapping(
        path = "/{id}/attach-last-versions",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto attachLastVersionsOfTrackedObjects(
        @PathVariable("id") String id,
        @RequestBody List<String> trackedObjectIds
    ) {
        log.info("POST /api/ticket/{}/attach-last-versions: {}", id, trackedObjectIds);
        landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.ATTACH_LAST_TRACKED_OBJECT_VERSIONS_TO_TICKET, id
        );
        // The request is built with every option switched on, so status, license, latest-version
        // and related-object handling all apply; changing one flag changes what gets attached. The
        // trailing true is passed to the service separately from the request.
        AttachTrackedObjectsResult attachTrackedObjectsResult = ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
            AttachTrackedObjectsRequest.builder()
                .organizationId(userSearchService.retrieveOrganizationId())
                .ticketId(id)
                .trackedObjectIds(trackedObjectIds)
                .validateTicketStatus(true)
                .validateObjectLicense(true)
                .useLatestVersions(true)
                .useActualVersionsForVersionedTpmObjects(true)
                .addAllRelatedTpmTrackedObjectsIfRequired(true)
                .build(),
            true
        );
        log.debug("POST /api/ticket/{}/attach-last-versions successfully finished: {}", id, trackedObjectIds);
        return ResponseDto.create().data(attachTrackedObjectsResult);
    }

    /**
     * Attaches all objects related to the selected tracked objects; the body decides whether only
     * directly linked objects are resolved for configuration scenarios.
     */
    @PostMapping(
        path = "/{id}/attach-depended-objects",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto attachAllDependentObjects(
        @PathVariable("id") String id,
        @RequestBody AttachDependentObjectsRequest attachDependentObjectsRequest
    ) {
        log.info("POST /api/ticket/{}/attach-depended-objects. Request body: {}", id, attachDependentObjectsRequest);
        landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.ATTACH_DEPENDENT_OBJECTS_TO_TICKET, id
        );
        AttachTrackedObjectsResult attachTrackedObjectsResult =
            ticketTrackedObjectsLinkingService.attachAllRelatedTrackedObjectsForSelectedTrackedObjects(
                id,
                attachDependentObjectsRequest.getTrackedObjectIds(),
                attachDependentObjectsRequest.isResolveOnlyDirectlyLinkedObjectsForConfigurationScenario(),
                userSearchService.retrieveOrganizationId(),
                true
            );
        log.debug("POST /api/ticket/{}/attach-depended-objects successfully finished: {}", id, attachDependentObjectsRequest.getTrackedObjectIds());
        return ResponseDto.create().data(attachTrackedObjectsResult);
    }

    /**
     * Asks the test-case search service which test cases fit the ticket, after an access check,
     * and returns its response object unchanged.
     */
    @GetMapping(
        path = "/{id}/lookup-test-cases",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto lookupTestCases(@PathVariable("id") String id) {
        log.info("POST /api/ticket/{}/lookup-test-cases", id);
        landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.LOOKUP_TESTCASES_FOR_TICKET, id
        );
        LookupTestCasesForTicketResponse lookupTestCasesForTicketResponse
            = ticketTestCasesSearchService.lookupTestCases(id, userSearchService.retrieveOrganizationId());
        log.debug("POST /api/ticket/{}/lookup-test-cases successfully finished", id);
        return ResponseDto.create().data(lookupTestCasesForTicketResponse);
    }

    /**
     * Removes the listed tracked objects from the ticket; the false flag is passed unchanged to
     * the linking service.
     */
    @DeleteMapping(
        path = "/{id}/detach-tracked-objects",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto detachTrackedObjects(@PathVariable("id") String id, @RequestBody List<String> trackedObjectIds) {
        log.info("DELETE /api/ticket/{}/detach-tracked-objects/: {}", id, trackedObjectIds);
        landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.DETACH_TRACKED_OBJECTS_FROM_TICKET, id
        );
        ticketTrackedObjectsLinkingService.detachTrackedObjects(
            id, trackedObjectIds, userSearchService.retrieveOrganizationId(), false
        );
        return ResponseDto.create().message("Tracked Object(s) was/were successfully detached from the Ticket");
    }

    /**
     * Uses a separate service method from detachTrackedObjects, deleteLinksToTrackedObjects, and
     * reports that links were deleted rather than that objects were detached.
     */
    @DeleteMapping(
        path = "/{id}/delete-links-on-tracked-objects",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteLinksOnTrackedObjects(@PathVariable("id") String id, @RequestBody List<String> trackedObjectIds) {
        log.info("DELETE /api/ticket/{}/delete-links-on-tracked-objects/: {}", id, trackedObjectIds);
        landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.DELETE_LINKS_TO_TRACKED_OBJECTS_FROM_TICKET, id
        );
        ticketTrackedObjectsLinkingService.deleteLinksToTrackedObjects(
            id, trackedObjectIds, userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().message("Tracked Object(s) links was/were deleted from the Ticket");
    }

    /**
     * Returns the report list the report service finds for the ticket within the caller's
     * organization; no landscape check is made for this read.
     */
    @GetMapping(value = "/{ticketId}/reports", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTicketReports(@PathVariable("ticketId") String ticketId) {
        log.debug("GET /api/ticket/{}/reports", ticketId);
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto
            .create()
            .data(ticketReportService.getTicketReports(organizationId, ticketId));
    }

    /**
     * Lists tickets that can be reused as the next ticket for a transport from the given
     * landscape, ticket and transport. Batch mode is fixed to false for this endpoint.
     */
    @GetMapping(value = "/landscapes/{landscapeId}/tickets/{currentTicketId}/transports/{currentTransportId}/available-next-tickets-for-reuse", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAvailableTicketsForReuse(@PathVariable("landscapeId") String landscapeId,
                                                   @PathVariable("currentTicketId") String currentTicketId,
                                                   @PathVariable("currentTransportId") String currentTransportId) {
        log.debug("GET /api/ticket/landscapes/{landscapeId}/available-next-tickets-for-reuse {}", landscapeId);
        boolean batchMode = false;
        return ResponseDto
                .create()
                .data(transportHistoryEdgeService.getAvailableTicketsForNextTicketReuse(landscapeId,currentTicketId,currentTransportId,batchMode));
    }

    /**
     * Starts report building by sending a message to a Camel route instead of building the report
     * here, which is why the response only says building has started. The finished report is later
     * listed by getTicketReports and downloaded by getTicketReport.
     */
    @PostMapping(value = "/{ticketId}/build-report", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildTicketReport(@PathVariable("ticketId") String ticketId) {
        log.debug("POST /api/ticket/{}/build-report", ticketId);
        landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.BUILD_TICKET_REPORT, ticketId
        );
        // The route receives the organization and ticket only as headers; the body sent is null,
        // so any consumer of the route must read these two header names.
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("organizationId", userSearchService.retrieveOrganizationId());
        headers.put("ticketId", ticketId);
        producerTemplate.sendBodyAndHeaders(
            Constants.CoreRoutes.TICKET_REPORT_PREPARING_ROUTE.sourceChannel,
            null,
            headers
        );
        return ResponseDto
            .create()
            .message("Ticket report building was successfully started");
    }

    /**
     * Streams a stored report as a file download. The entry is looked up by id within the caller's
     * organization, so a report of another organization is treated as not found.
     */
    @GetMapping(value = "/report/{reportId}", produces = "application/octet-stream")
    @ResponseStatus(HttpStatus.OK)
    public byte[] getTicketReport(@PathVariable("reportId") String reportId, HttpServletResponse httpServletResponse) throws Exception {
        BlobStoreEntry report = blobStoreEntryMapper.getByIdAndOrganizationId(reportId, userSearchService.retrieveOrganizationId());
        // A missing report raises ApplicationException instead of returning an empty body.
        if (report == null) {
            throw new ApplicationException(String.format("Cannot find ticket report id %s", reportId));
        }
        // The entry must be decompressed before its payload is read; reading the payload first
        // would return the stored compressed form.
        report.decompress();
        String headerKey = "Content-Disposition";
        // The file name comes from the report's metadata with .xlsx appended, so a report named
        // "weekly" arrives as attachment; filename="weekly.xlsx". The header is set on the servlet
        // response before returning, since the returned bytes become the body written after this
        // method ends.
        String headerValue = String.format("attachment; filename=\"%s.xlsx\"", report.getDeserializedAdditionalData().getName());
        httpServletResponse.setHeader(headerKey, headerValue);
        return report.getPayload();
    }

    /**
     * Deletes a report, restricted to two roles. The report is loaded first because its metadata
     * holds the ticket id; access is then checked against that ticket before deletion.
     */
    @DeleteMapping( value = "/report/{reportId}/delete", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTicketReport(@PathVariable("reportId") String reportId) {
        log.debug("DELETE api/ticket/report/{}/delete", reportId);
        BlobStoreEntry ticketReport =
            ticketReportService.getTicketReportById(reportId, userSearchService.retrieveOrganizationId());

        landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.DELETE_TICKET_REPORT,
            ticketReport.getDeserializedAdditionalData().getTicketId()
        );
        ticketReportService.deleteTicketReport(reportId);
        return ResponseDto
            .create()
            .message("Ticket report was successfully deleted!");
    }

    /**
     * Moves a list of tickets to the development stage after checking access for every id; there
     * is no batch-selection step here, unlike the single-ticket stage moves.
     */
    @PostMapping(path = "/move-to-development",consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto moveTicketsToDevelopment(@RequestBody List<String> ticketIds) {
        log.debug("POST /api/ticket/move-to-development. Request body: {}", ticketIds);
        landscapeAccessValidator.validateByTicketIds(
                LandscapeAccessValidator.Operation.MOVE_TICKETS_TO_DEVELOPMENT,
                ticketIds);
        ticketStatusTransitionService.moveTicketsToDevelopment(
                ticketIds,
                userSearchService.retrieveOrganizationId(),
                userSearchService.retrieveCurrentUserName()
        );
        return ResponseDto.create().message("Chosen tickets were moved to development stage");
    }

    /**
     * First moves the tickets into the in-transport stage, which yields the transport creation
     * requests, then hands those requests to the transport process. The returned id is put into
     * the response so the client can poll getStartTransportsResult.
     */
    @PostMapping( path = "/start-transports-for-tickets",
                  consumes = MediaType.APPLICATION_JSON_VALUE,
                  produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto startTransportsForTickets(@RequestBody StartTransportsForTicketsRequest startTransportsForTicketsRequest) {
        log.debug("POST /api/ticket/start-transports-for-tickets. Request body: {}", startTransportsForTicketsRequest);
        landscapeAccessValidator.validateByTicketIds(
            LandscapeAccessValidator.Operation.START_TRANSPORTS_FOR_TICKETS,
            startTransportsForTicketsRequest.getTicketIds()
        );

        // The current user is fetched once and organization, name and email all come from it; the
        // technical id is what is passed as the email.
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        String organizationId = currentUser.getOrganizationId();
        String currentUserName = currentUser.getName();
        String currentUserEmail = currentUser.getTechnicalId();

        // The creation requests are produced by this status change, so transports cannot be
        // created before it; if the status change throws, no transport process is started.
        List<CreateTransportRequest> createTransportRequests = ticketStatusTransitionService
            .moveTicketToInTransportStage(
                startTransportsForTicketsRequest,
                organizationId,
                currentUserName
            );

        String startTransportsRequestId = createTransportsProcessApi.createTransports(
            createTransportRequests,
            organizationId,
            currentUserName,
            currentUserEmail
        );

        return ResponseDto.create().message("Chosen tickets were started").data(startTransportsRequestId);
    }

    /**
     * Returns the outcome recorded for an id previously returned by startTransportsForTickets,
     * looked up within the caller's organization.
     */
    @GetMapping(path = "/start-transport-for-tickets/result/{requestId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getStartTransportsResult(@PathVariable("requestId") String requestId) {
        log.debug("GET /api/transport/start-transport-for-tickets/result/{}", requestId);
        return ResponseDto.create().data(
            createTransportsProcessApi.getProcessResult(requestId, userSearchService.retrieveOrganizationId())
        );
    }


    /**
     * Finishes the transports of the listed tickets through the status transition service after
     * checking access for every id.
     */
    @PostMapping( path = "/finish-transports-for-tickets",
                  consumes = MediaType.APPLICATION_JSON_VALUE,
                  produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto finishTransportsForTickets(@RequestBody List<String> ticketIds) {
        log.debug("POST /api/ticket/finish-transports-for-tickets. Request body: {}", ticketIds);
        landscapeAccessValidator.validateByTicketIds(
            LandscapeAccessValidator.Operation.FINISH_TRANSPORTS_FOR_TICKETS,
            ticketIds
        );
        ticketStatusTransitionService.finishTransportsForTickets(
            ticketIds,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );
        return ResponseDto.create().message("Chosen tickets were finished");
    }


    /**
     * Creates development tickets from the request, recording the current user's technical id as
     * creator. LicenseException is declared, so a license failure in creation reaches the caller.
     */
    @PostMapping( path = "/create-development-tickets",
                  consumes = MediaType.APPLICATION_JSON_VALUE,
                  produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto createDevelopmentTickets(
        @RequestBody CreateDevelopmentTicketsRequest createDevelopmentTicketsRequest
    ) throws LicenseException {
        log.debug("POST /api/ticket/create-development-tickets. Request body: {}", createDevelopmentTicketsRequest);
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        ticketCreationService.createDevelopmentTickets(
                createDevelopmentTicketsRequest,
                currentUser.getOrganizationId(),
                currentUser.getTechnicalId()
        );
        return ResponseDto.create().message("Development tickets were successfully created");
    }

    /**
     * Allows one more role than the other write endpoints. Access is checked for the migration
     * ticket ids, and the response reports how many transport configurations the service migrated.
     */
    @PostMapping( path = "/migrate-transport-configurations",
                  consumes = MediaType.APPLICATION_JSON_VALUE,
                  produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto migrateTransportConfigurations(
        @RequestBody MigrateTransportConfigurationsRequest migrateTransportConfigurationsRequest
    ) {
        log.debug("POST /api/ticket/migrate-transport-configurations. Request body: {}", migrateTransportConfigurationsRequest);
        landscapeAccessValidator.validateByTicketIds(
            LandscapeAccessValidator.Operation.MIGRATE_TRANSPORT_CONFIGURATIONS,
            migrateTransportConfigurationsRequest.getMigrationTicketIds()
        );
        int numberOfMigratedTransportConfigurations = transportConfigurationMigrationService.migrateTransportConfigurations(
            migrateTransportConfigurationsRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );
        return ResponseDto.create().message(
            String.format("%d Transport Configurations were migrated", numberOfMigratedTransportConfigurations)
        );
    }

    /**
     * Builds the user-facing result text for the batch resolve and cancel endpoints from the
     * service result, the number of requested tickets and the past-tense verb of the transition.
     */
    private String buildBatchResolutionMessage(
        BatchTicketsResolutionResult batchTicketsResolutionResult,
        int numberOfRequestedTickets,
        String appliedTransitionName
    ) {
        // Counts the tickets that actually changed; for 5 requested tickets with 3 changed, 1
        // pending selection and 1 not found, the text is "3 of 5 ticket(s) were resolved, the rest
        // need a status to be chosen. 1 ticket(s) of the selection do not exist any more and were
        // left out".
        int numberOfTransitionedTickets = batchTicketsResolutionResult.getResolvedTicketIds().size();
        List<String> notFoundTicketIds = batchTicketsResolutionResult.getNotFoundTicketIds();
        // The not-found note is an empty string when no ids were missing, so the appended text
        // adds nothing in that case.
        String notFoundNote = CollectionUtils.isEmpty(notFoundTicketIds)
            ? ""
            : String.format(
                ". %d ticket(s) of the selection do not exist any more and were left out",
                notFoundTicketIds.size()
            );
        // An empty selection list means nothing is waiting for a status choice and the short
        // success form is used; otherwise the "x of y" form tells the client that a follow-up
        // selection is needed.
        if (batchTicketsResolutionResult.getTicketDtoForTicketTransitionSelectionList().isEmpty()) {
            return String.format(
            "%d ticket(s) were successfully %s", numberOfTransitionedTickets, appliedTransitionName
            ) + notFoundNote;
        } else {
            return String.format(
                "%d of %d ticket(s) were %s, the rest need a status to be chosen",
                numberOfTransitionedTickets, numberOfRequestedTickets, appliedTransitionName
            ) + notFoundNote;
        }
    }

    // Replaces the SAP user name in changeBy with the mapped IRT user name, if one exists
    private void substituteChangeByValue(List<TrackedObject> trackedObjects, String organizationId) {
        // The mapping is loaded afresh on every call, so getTicketById reads it once for the
        // top-level objects and once more for each object that has children.
        Map<String,String> sapUserNameToIrtUserName = userDao.getSapUserNameToIrtUserName(organizationId,false);
        for(TrackedObject trackedObject:trackedObjects){
            // Objects whose change-by value has no entry in the map keep their original value;
            // only matched names are replaced.
            String sapUserName = sapUserNameToIrtUserName.get(trackedObject.getChangeBy());
            if(sapUserName != null){
                trackedObject.setChangeBy(sapUserName);
            }
        }
    }


}
