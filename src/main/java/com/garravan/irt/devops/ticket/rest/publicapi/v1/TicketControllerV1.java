/*
 * Exposes the versioned public REST API for tickets under /api/v1/ticket and maps internal ticket
 * and transport results onto V1 DTOs. Run, search and get delegate to the internal
 * TicketController and unwrap its ResponseDto, while the create endpoints first check landscape
 * access and then call the creation service with the current user's technical and organization
 * ids. Start-transport and import only launch work and return a process id with a result path;
 * clients then poll the matching result endpoint. The exception handlers at the bottom turn the
 * domain exceptions raised by these endpoints into ResponseDto bodies with 400, 403 or 404
 * statuses.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.MissingRequestParametersException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketCreationService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsLinkingService;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsToTicketRequest;
import com.garravan.irt.devops.ticket.dto.response.AttachTrackedObjectsToTicketResponse;
import com.garravan.irt.devops.ticket.exception.IllegalTicketStatusException;
import com.garravan.irt.devops.ticket.exception.TrackedObjectsTransportDeniedException;
import com.garravan.irt.devops.ticket.publicapiservice.NextTicketCreationPublicApiService;
import com.garravan.irt.devops.ticket.publicapiservice.TicketImportPublicApiService;
import com.garravan.irt.devops.ticket.publicapiservice.TicketResolutionPublicApiService;
import com.garravan.irt.devops.ticket.publicapiservice.TransportPreparationPublicApiService;
import com.garravan.irt.devops.ticket.publicapiservice.dto.ExternalTicketIdLookupCriteria;
import com.garravan.irt.devops.ticket.rest.AbstractTicketController;
import com.garravan.irt.devops.ticket.rest.TicketController;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateNextTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestByNamesV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ImportProcessResultV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ImportTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ProcessIdResponseV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ResolveTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ResolveTicketResponseV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.RunTicketOnTestSystemsRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.RunTicketResponseV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.StartTransportProcessResultV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.StartTransportRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketStructMapperV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketsSearchRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.mapper.TicketPublicApiV1Mapper;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessManager;
import com.garravan.irt.rest.dto.ResponseDto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Landscape access validation, current-user lookup and tracked-object linking come from the
 * abstract base, which receives its collaborators through the constructor. This class adds
 * delegation and the V1 mapping on top.
 */
@Slf4j
@RestController
@Tag(name = "tickets")
@RequestMapping("/api/v1/ticket")
public class TicketControllerV1 extends AbstractTicketController {

    /**
     * The internal controller, used by run, search and get. Its ResponseDto results are unwrapped
     * here, so the public API never returns that envelope for those calls.
     */
    private final TicketController ticketController;
    /**
     * Finds the ticket by id or by lookup criteria and starts an asynchronous import. The returned
     * process id is later resolved through transportProcessManager.
     */
    private final TicketImportPublicApiService ticketImportPublicApiService;
    private final NextTicketCreationPublicApiService nextTicketCreationPublicApiService;
    /**
     * Starts transport preparation and returns a process id. The result of that process is read
     * back through createTransportsProcessApi, not through this service.
     */
    private final TransportPreparationPublicApiService transportPreparationPublicApiService;
    private final TicketResolutionPublicApiService ticketResolutionPublicApiService;
    private final TicketCreationService ticketCreationService;
    private final CreateTransportsProcessApi createTransportsProcessApi;
    /**
     * Holds transport processes by id and is read only by getImportResult. The organization check
     * after that read is done in this class, not by the manager.
     */
    private final TransportProcessManager transportProcessManager;

    public TicketControllerV1(TicketController ticketController,
                              TicketImportPublicApiService ticketImportPublicApiService,
                              NextTicketCreationPublicApiService nextTicketCreationPublicApiService,
                              TransportPreparationPublicApiService transportPreparationPublicApiService,
                              TicketResolutionPublicApiService ticketResolutionPublicApiService,
                              TicketCreationService ticketCreationService,
                              TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService,
                              LandscapeAccessValidator landscapeAccessValidator,
                              UserSearchService userSearchService,
                              CreateTransportsProcessApi createTransportsProcessApi,
                              TransportProcessManager transportProcessManager) {
        // These three collaborators are stored by the base class. Later methods reach them as the
        // inherited fields landscapeAccessValidator and userSearchService, which is why those
        // fields are not declared here.
        super(userSearchService, landscapeAccessValidator, ticketTrackedObjectsLinkingService);
        this.ticketController = ticketController;
        this.ticketImportPublicApiService = ticketImportPublicApiService;
        this.nextTicketCreationPublicApiService = nextTicketCreationPublicApiService;
        this.transportPreparationPublicApiService = transportPreparationPublicApiService;
        this.ticketResolutionPublicApiService = ticketResolutionPublicApiService;
        this.ticketCreationService = ticketCreationService;
        this.createTransportsProcessApi = createTransportsProcessApi;
        this.transportProcessManager = transportProcessManager;
    }

    @Operation(summary = "Run ticket on test systems")
    @PreAuthorize("hasAuthority('ticket:run')")
    @PostMapping(value = "/{ticketIdOrTechnicalTicketId}/run", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Ticket was run")})
    public RunTicketResponseV1 runTicket(
        @PathVariable(value = "ticketIdOrTechnicalTicketId") String ticketIdOrTechnicalTicketId,
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "true") String disableAutomaticPolling,
        @RequestBody RunTicketOnTestSystemsRequestV1 runTicketRequest
    ) {
        // The polling flag stays a string and is passed through unchanged. It is "true" when the
        // client omits the query parameter.
        ResponseDto responseDto = ticketController.runTicket(ticketIdOrTechnicalTicketId, disableAutomaticPolling, runTicketRequest);
        // Only the testingTemplateRunId custom property is taken from the internal response;
        // everything else in the ResponseDto is dropped.
        String testingTemplateRunId = responseDto.getCustomStringProperty("testingTemplateRunId");
        return new RunTicketResponseV1(testingTemplateRunId);
    }

    @Operation(summary = "Search tickets")
    @PreAuthorize("hasAuthority('ticket:read')")
    @PostMapping(path = {"/search"}, produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<TicketV1> searchTickets(@RequestBody TicketsSearchRequestV1 ticketsSearchRequestV1) {
        // The flag is forced to true before delegating, overriding whatever value the client sent
        // in the request body.
        ticketsSearchRequestV1.setInitActiveTransportsInfo(true);
        ResponseDto responseDto = ticketController.searchTickets(ticketsSearchRequestV1);
        // This cast is unchecked. It relies on the internal search putting a list of Ticket
        // objects into the data field; any other element type fails only when the mapper reads the
        // elements.
        List<Ticket> tickets = (List<Ticket>) responseDto.getData();
        return TicketStructMapperV1.INSTANCE.ticketListToTicketV1List(tickets);
    }

    @Operation(summary = "Get ticket")
    @PreAuthorize("hasAuthority('ticket:read')")
    @GetMapping(path = {"/{ticketIdOrTechnicalTicketId}"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TicketV1 getTicketById(@PathVariable(value = "ticketIdOrTechnicalTicketId") String ticketIdOrTechnicalTicketId) {
        ResponseDto responseDto = ticketController.getTicketById(ticketIdOrTechnicalTicketId);
        // The internal get places a single Ticket in the data field; the cast assumes that shape.
        Ticket ticket = (Ticket) responseDto.getData();
        return TicketStructMapperV1.INSTANCE.ticketToTicketV1(ticket);
    }

    @Operation(summary = "Create ticket")
    @PreAuthorize("hasAuthority('ticket:create')")
    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TicketV1 createTicket(@RequestBody CreateTicketRequestV1 createTicketRequestV1) {
        log.info("POST /api/v1/ticket: {}", createTicketRequestV1);
        // Access is validated before the user is looked up and before anything is created. A
        // rejected landscape therefore stops the request without creating a ticket.
        landscapeAccessValidator.validateByLandscapeId(LandscapeAccessValidator.Operation.CREATE_TICKET, createTicketRequestV1.getLandscapeId());
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // The ticket is owned by the caller's technical id and organization id, both read from the
        // authenticated user rather than from the request body.
        Ticket ticket =
            ticketCreationService.createTicket(createTicketRequestV1, currentUser.getTechnicalId(), currentUser.getOrganizationId());
        return TicketStructMapperV1.INSTANCE.ticketToTicketV1(ticket);
    }

    @Operation(summary = "Create ticket with tracked objects")
    @PreAuthorize("hasAuthority('ticket:create')")
    @PostMapping(path = {"/by-names"}, produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TicketV1 createTicketByNames(@RequestBody CreateTicketRequestByNamesV1 createTicketRequestByNamesV1) {
        log.info("POST /api/v1/ticket/by-names: {}", createTicketRequestByNamesV1);
        // Same flow as createTicket, but the landscape is resolved and checked by name instead of
        // by id. The request carries names, which the creation service's overload for this request
        // type handles.
        landscapeAccessValidator.validateByLandscapeName(LandscapeAccessValidator.Operation.CREATE_TICKET, createTicketRequestByNamesV1.getLandscapeName());
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        Ticket createdTicket =
            ticketCreationService.createTicket(createTicketRequestByNamesV1, currentUser.getTechnicalId(), currentUser.getOrganizationId());
        TicketV1 ticketV1 = TicketStructMapperV1.INSTANCE.ticketToTicketV1(createdTicket);
        log.debug("POST /api/v1/ticket/by-names: {} successfully finished", createTicketRequestByNamesV1);
        return ticketV1;
    }

    @Operation(
        summary = "Attach tracked objects to a ticket",
        description = "Attaches the specified tracked objects to the ticket identified by ticketId."
    )
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Tracked objects processed; the result lists any objects blocked by denying rules"),
        @ApiResponse(responseCode = "400", description = "The ticketId or trackedObjectIds is missing; the ticket is not in PREPARED or IN_DEVELOPMENT status; "
            + "or none of the requested objects could be attached (all are blocked by denying rules, or none of the requested ids resolved to a tracked object)"),
        @ApiResponse(responseCode = "403", description = "The organization does not have a valid B2B capabilities license"),
        @ApiResponse(responseCode = "404", description = "The ticket does not exist")
    })
    @PreAuthorize("hasAuthority('ticket:create')")
    @PostMapping("/attach-tracked-objects")
    @ResponseStatus(HttpStatus.OK)
    public AttachTrackedObjectsToTicketResponse attachTrackedObjects(@RequestBody AttachTrackedObjectsToTicketRequest attachTrackedObjectsToTicketRequest) {
        log.info("POST /api/v1/ticket/attach-tracked-objects: {}", attachTrackedObjectsToTicketRequest);
        // The linking work, including the status, license and deny-rule checks, runs in the
        // inherited doAttachTrackedObjects. Its result is only wrapped into the public response
        // type. Failures surface through the exception handlers below.
        AttachTrackedObjectsToTicketResponse response = AttachTrackedObjectsToTicketResponse.from(
            doAttachTrackedObjects(attachTrackedObjectsToTicketRequest)
        );
        log.debug("POST /api/v1/ticket/attach-tracked-objects successfully finished: {}", attachTrackedObjectsToTicketRequest);
        return response;
    }

    @Operation(summary = "Creates the new ticket for the next binary landscape in the chain based on results of the current"
        + " ticket that should be found by criteria in request. If several tickets are found by criteria - only latest one will be chosen."
        + " Use more specific search criteria when doing lookup by external ticket id (see available parameters in request)."
        + " Source ticket metadata like description, external ticket id and link and also successfully imported target objects will be copied to the new ticket."
        + " Supported only for CPI/API Mgmt composite landscapes with Latest Version workflow and tickets with development type"
        + " (with Locked Version workflow the whole landscape chain is transported at once, so there is no next ticket). ")
    @PreAuthorize("hasAuthority('ticket:create')")
    @PostMapping(path = {"/next-ticket"}, produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TicketV1 createNextTicket(@RequestBody CreateNextTicketRequestV1 request) {
        log.info("POST /api/v1/ticket/next-ticket: {}", request);
        // The request checks its own fields before any user lookup or service call, so a malformed
        // request stops here.
        request.validate();
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // Unlike start-transport and resolve, the status filter here comes from the client through
        // getTicketStatuses. The ticket id and the external-id criteria are both handed over, and
        // the service chooses among them.
        Ticket createdTicket = nextTicketCreationPublicApiService.createNextTicket(
            request.getTicketIdOrTechnicalTicketId(),
            new ExternalTicketIdLookupCriteria(
                request.getExternalTicketId(),
                request.getTargetLandscapeItemAgentSystemId(),
                request.getTargetLandscapeItemLabel(),
                request.getTicketStatuses()
            ),
            request.getNextTicketName(),
            request.getTransportIdOrTechnicalId(),
            currentUser.getOrganizationId(),
            currentUser.getTechnicalId()
        );
        TicketV1 ticketV1 = TicketStructMapperV1.INSTANCE.ticketToTicketV1(createdTicket);
        log.debug("POST /api/v1/ticket/next-ticket: {} successfully finished", request);
        return ticketV1;
    }

    @Operation(summary = "Moves the ticket found by criteria in request to the transport stage and asynchronously creates transports."
        + " If several tickets are found by criteria - only latest one will be chosen."
        + " Use more specific search criteria when doing lookup by external ticket id (see available parameters in request)."
        + " Supported only for CPI/API Mgmt composite landscapes and tickets with development type."
        + " Both Latest Version and Locked Version transport workflows are supported. ")
    @PreAuthorize("hasAuthority('transport:prepare')")
    @PostMapping(path = {"/start-transport"}, produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ProcessIdResponseV1 startTransport(@RequestBody StartTransportRequestV1 request) {
        log.info("POST /api/v1/ticket/start-transport: {}", request);
        request.validate();
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // The lookup criteria carry null for statuses, whereas import pins them to IN_TRANSPORT.
        // The status filter for this operation is therefore left entirely to the service.
        String processId = transportPreparationPublicApiService.startTransport(
            request.getTicketIdOrTechnicalTicketId(),
            new ExternalTicketIdLookupCriteria(
                request.getExternalTicketId(),
                request.getTargetLandscapeItemAgentSystemId(),
                request.getTargetLandscapeItemLabel(),
                null
            ),
            currentUser.getOrganizationId(),
            currentUser.getTechnicalId(),
            currentUser.getName()
        );
        log.debug("POST /api/v1/ticket/start-transport: {} successfully finished", request);
        // The result path is built from the returned id. For example, process id "p1" gives
        // "/api/v1/ticket/start-transport/result/p1", which getStartTransportsResult serves.
        return new ProcessIdResponseV1(processId, "/api/v1/ticket/start-transport/result/" + processId);
    }

    @Operation(summary = "Get result of transports creation process")
    @PreAuthorize("hasAuthority('transport:prepare')")
    @GetMapping(path = {"/start-transport/result/{processId}"}, produces = MediaType.APPLICATION_JSON_VALUE)
    public StartTransportProcessResultV1 getStartTransportsResult(@PathVariable(value = "processId") String processId) {
        log.debug("GET /api/transport/start-transport-for-tickets/result/{}", processId);
        // The caller's organization id goes along with the process id, so the lookup is scoped to
        // the requesting organization inside the process API.
        StartTransportsResult startTransportsResult = createTransportsProcessApi.getProcessResult(processId, userSearchService.retrieveOrganizationId());
        return TicketPublicApiV1Mapper.INSTANCE.toStartTransportProcessResultV1(startTransportsResult);
    }

    @Operation(summary = "Asynchronously executes import of active transport for the ticket in transport stage found by criteria in request."
        + " If several tickets are found by criteria - only latest one will be chosen."
        + " Use more specific search criteria when doing lookup by external ticket id (see available parameters in request)."
        + " Supported only for CPI/API Mgmt composite landscapes with Latest Version workflow and tickets with development type. ")
    @PreAuthorize("hasAuthority('ticket:import')")
    @PostMapping(
        path = {"/import"},
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ProcessIdResponseV1 importObjects(@RequestBody ImportTicketRequestV1 request) {
        log.info("POST /api/v1/ticket/import: {}", request);
        request.validate();
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        String processId = ticketImportPublicApiService.findAndImportTransports(
            request.getTicketIdOrTechnicalTicketId(),
            new ExternalTicketIdLookupCriteria(
                request.getExternalTicketId(),
                request.getTargetLandscapeItemAgentSystemId(),
                request.getTargetLandscapeItemLabel(),
                List.of(TicketStatus.IN_TRANSPORT)
            ),
            currentUser.getOrganizationId(),
            currentUser.getName(),
            currentUser.getTechnicalId()
        );
        // The path is built the same way as for start-transport. For example, id "p1" gives
        // "/api/v1/ticket/import/result/p1", which getImportResult serves.
        return new ProcessIdResponseV1(processId, "/api/v1/ticket/import/result/" + processId);
    }

    @Operation(summary = "Get result of import process")
    @PreAuthorize("hasAuthority('transport:prepare')")
    @GetMapping(path = {"/import/result/{processId}"}, produces = MediaType.APPLICATION_JSON_VALUE)
    public ImportProcessResultV1 getImportResult(@PathVariable(value = "processId") String processId) {
        log.debug("GET /api/transport/import/result/{}", processId);
        // An unknown id becomes null, so a missing process and a foreign process share the failure
        // branch below.
        TransportProcess transportProcess = transportProcessManager.getTransportProcess(processId).orElse(null);
        // A process is returned only when it exists and belongs to the caller's organization.
        // Another organization's process gets the same error as a missing id, so callers cannot
        // tell the two cases apart.
        if (transportProcess != null && userSearchService.retrieveOrganizationId().equals(transportProcess.getOrganizationId())) {
            return TicketPublicApiV1Mapper.INSTANCE.toImportProcessResultV1(transportProcess);
        } else {
            // ApplicationException has no handler in this class, so its status and body come from
            // handling outside this controller.
            throw new ApplicationException(String.format("Can't find transport process by id %s", processId));
        }
    }

    @Operation(summary = "Resolves the ticket found by criteria if possible."
        + " If several tickets are found by criteria - only latest one will be chosen."
        + " Use more specific search criteria when doing lookup by external ticket id (see available parameters in request)."
        + " Supported only for CPI/API Mgmt composite landscapes and tickets with development type."
        + " Both Latest Version and Locked Version transport workflows are supported. ")
    @PreAuthorize("hasAuthority('ticket:resolve')")
    @PostMapping(path = {"/resolve"}, produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResolveTicketResponseV1 resolveTicket(@RequestBody ResolveTicketRequestV1 request) {
        log.info("POST /api/v1/ticket/resolve: {}", request);
        request.validate();
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // The public operation enum is converted into a ticket transition before the call, and the
        // service decides whether that transition is allowed. Nothing is returned; failures arrive
        // as exceptions.
        ticketResolutionPublicApiService.resolveTicket(
            request.getTicketIdOrTechnicalTicketId(),
            new ExternalTicketIdLookupCriteria(
                request.getExternalTicketId(),
                request.getTargetLandscapeItemAgentSystemId(),
                request.getTargetLandscapeItemLabel(),
                null
            ),
            TicketStructMapperV1.INSTANCE.toTicketTransition(request.getOperation()),
            currentUser.getOrganizationId(),
            currentUser.getName(),
            currentUser.getTechnicalId()
        );
        // Only RESOLVE yields "Ticket is resolved". Any other operation value, including one added
        // to the enum later, yields "Ticket is canceled".
        return new ResolveTicketResponseV1(String.format(
            "Ticket is %s",
            request.getOperation() == ResolveTicketRequestV1.Operation.RESOLVE ? "resolved" : "canceled"
        ));
    }

    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ResponseDto handleIllegalArgumentException(IllegalArgumentException ex) {
        // Logged at warn with the message only and no stack trace, because it is treated as a
        // client error.
        log.warn("IllegalArgumentException in the public ticket controller (treated as a bad request): {}", ex.getMessage());
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    @ExceptionHandler(MissingRequestParametersException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ResponseDto handleMissingRequestParametersExceptionException(MissingRequestParametersException ex) {
        // Unlike the warn-level handlers, this one and the not-found handler log at error with the
        // full stack trace.
        log.error("MissingRequestParametersException was caught in the public ticket controller handler: ", ex);
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    @ExceptionHandler(ObjectNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public ResponseDto handleObjectNotFoundException(ObjectNotFoundException ex) {
        // Maps to 404, so a lookup that finds no ticket is reported as not found rather than as a
        // bad request.
        log.error("ObjectNotFoundException was caught in the public ticket controller handler: ", ex);
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    @ExceptionHandler(TrackedObjectsTransportDeniedException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ResponseDto handleTrackedObjectsTransportDeniedException(TrackedObjectsTransportDeniedException ex) {
        log.warn("TrackedObjectsTransportDeniedException was caught in the public ticket controller handler: {}", ex.getMessage());
        // The denied objects are attached as additionalData, so the 400 body tells the client
        // which objects the rules blocked, not just that the call failed.
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getDeniedObjects());
    }

    @ExceptionHandler(IllegalTicketStatusException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ResponseDto handleIllegalTicketStatusException(IllegalTicketStatusException ex) {
        // Raised when a ticket's status does not allow the requested change, and reported as 400
        // with the exception message.
        log.warn("IllegalTicketStatusException was caught in the public ticket controller handler: {}", ex.getMessage());
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }

    @ExceptionHandler(LicenseException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public ResponseDto handleLicenseException(LicenseException ex) {
        // A license failure maps to 403, separating it from the 400 validation errors above.
        log.warn("LicenseException was caught in the public ticket controller handler: {}", ex.getMessage());
        return ResponseDto.create().errorType(ex.getClass().getSimpleName()).message(ex.getMessage());
    }
}
