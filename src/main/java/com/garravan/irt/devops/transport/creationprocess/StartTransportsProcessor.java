/*
 * Runs a "start transports" process that spans several transport-creation requests, keeping its
 * state in the Hazelcast map "startTransportsResultMap" under the parent request id.
 * registerNewStartTransportsProcess stores the parent entry, stamps each child request with the
 * parent id and runs license checks. processTransportCreationFinishedEvent records each child's
 * completion on that entry under a lock. finishStartTransportsOperation reads the children's
 * results from "createTransportResultMap" and marks success or publishes a failure.
 * rollbackTransportsAndTickets resets the tickets and deletes the created transports. Every method
 * after registration reads the stored parent entry, so registration must come first.
 */
package com.garravan.irt.devops.transport.creationprocess;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TransportDeletionService;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.api.event.TransportsCreationCompletedEvent;
import com.garravan.irt.devops.transport.creationprocess.dto.CreateTransportResult;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.service.LicenseService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class StartTransportsProcessor {

    private final TicketMapper ticketMapper;
    private final TicketDao ticketDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TransportDeletionService transportDeletionService;
    private final LicenseService licenseService;
    private final ApplicationEventPublisher applicationEventPublisher;
    /**
     * Supplies the two shared maps by name; every public method looks them up again rather than
     * caching them in fields.
     */
    private final HazelcastInstance hazelcastInstance;

    public StartTransportsProcessor(TicketMapper ticketMapper,
                                    TicketDao ticketDao,
                                    TrackedObjectDao trackedObjectDao,
                                    TransportDeletionService transportDeletionService,
                                    LicenseService licenseService,
                                    ApplicationEventPublisher applicationEventPublisher,
                                    HazelcastInstance hazelcastInstance) {
        this.ticketMapper = ticketMapper;
        this.ticketDao = ticketDao;
        this.trackedObjectDao = trackedObjectDao;
        this.transportDeletionService = transportDeletionService;
        this.licenseService = licenseService;
        this.applicationEventPublisher = applicationEventPublisher;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Builds the parent result in the in-progress stage, links every child request to it, stores
     * it, and then validates licenses. Because the entry is stored before validation, a validation
     * call that throws leaves the entry in the map in the in-progress stage.
     */
    public StartTransportsResult registerNewStartTransportsProcess(@Header("requestId") String requestId,
                                                                   @Header("organizationId") String organizationId,
                                                                   @Header("replicationProcessId") String replicationProcessId,
                                                                   @Body StartTransportsRequest startTransportsRequest) {
        log.debug("#registerNewStartTransportsProcess: requestId={}, organizationId={}, replicationProcessId={}, startTransportRequest={}",
                requestId, organizationId, replicationProcessId, startTransportsRequest);

        StartTransportsResult startTransportsResult = new StartTransportsResult(requestId, organizationId);
        startTransportsResult.setInitialRequest(startTransportsRequest);
        startTransportsResult.setReplicationProcessId(replicationProcessId);
        startTransportsResult.setStage(StartTransportsResult.Stage.START_TRANSPORT_IN_PROGRESS);

        IMap<String, StartTransportsResult> startTransportsResultMap = hazelcastInstance.getMap("startTransportsResultMap");
        List<CreateTransportRequest> createTransportRequests = startTransportsRequest.getCreateTransportRequests();

        // Stamping each child with the parent requestId lets processTransportCreationFinishedEvent
        // find the parent entry from a child result. The related ids list records which child
        // requests belong to this parent.
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            createTransportRequest.setStartTransportRequestId(requestId);
            startTransportsResult.getRelatedTransportCreationRequestIds().add(createTransportRequest.getRequestId());
        }

        // The put comes after the loop so that the stored entry holds every related child id.
        // Hazelcast stores a serialized copy, so later local changes would need another put.
        startTransportsResultMap.put(requestId, startTransportsResult);

        // A non-blank replicationProcessId switches the license checks to the replication rules.
        doLicenseValidations(createTransportRequests, organizationId, StringUtils.isNotBlank(replicationProcessId));

        return startTransportsResult;
    }

    /**
     * Finds the parent through the child result's initial request, adds the child request id to
     * the parent's finished list, and returns the updated parent.
     */
    public StartTransportsResult processTransportCreationFinishedEvent(@Body CreateTransportResult createTransportResult) {
        log.debug("#processTransportCreationFinishedEvent(CreateTransportResult createTransportResult): {}", createTransportResult);

        IMap<String, StartTransportsResult> startTransportsResultMap = hazelcastInstance.getMap("startTransportsResultMap");

        String startTransportRequestId = createTransportResult.getInitialRequest().getStartTransportRequestId();

        // The update runs under a per-key lock on the map, waiting at most 5 minutes. This keeps
        // concurrent completion events for the same parent from overwriting each other's
        // additions, and the two messages cover lock timeout and interruption.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                startTransportsResultMap,
                startTransportRequestId,
                (resultEntry, synchronizedMap) -> {
                    resultEntry.getFinishedTransportCreationRequestIds().add(createTransportResult.getRequestId());
                    // The entry passed to the callback is a copy, so it has to be written back for
                    // the new finished id to persist.
                    startTransportsResultMap.put(startTransportRequestId, resultEntry);
                },
                5,
                TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for StartTransportsResult %s while processing transport creation finished event. Time elapsed.", startTransportRequestId),
                String.format("Interrupted exception occurred while processing transport creation finished event. StartTransportsResult request id: %s.", startTransportRequestId)
        );

        // The entry is read again after the lock section so that the caller gets the stored state,
        // including this child's id.
        return startTransportsResultMap.get(startTransportRequestId);
    }

    /**
     * Decides the final outcome from the child results. It succeeds only if every child result is
     * in the CREATED_SUCCESSFULLY stage, and otherwise publishes a failure event and throws.
     */
    @Transactional
    public StartTransportsResult finishStartTransportsOperation(@Body StartTransportsResult startTransportsResult) {
        log.debug("#finishStartTransportsOperation: startTransportsResult: {}", startTransportsResult);

        IMap<String, StartTransportsResult> startTransportsResultMap = hazelcastInstance.getMap("startTransportsResultMap");
        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");

        List<CreateTransportRequest> createTransportRequests = startTransportsResult.getInitialRequest().getCreateTransportRequests();

        boolean allTransportsCreatedSuccessfully = true;
        // The LinkedHashSet drops repeated error messages from several children and keeps the
        // order in which they were first seen.
        Set<String> errorMessages = new LinkedHashSet<>();

        // When there are no child requests, the process is marked successful at once; no
        // completion event is published on this path.
        if (CollectionUtils.isEmpty(createTransportRequests)) {
            log.debug("createTransportRequests is empty for StartTransportsRequest {}", startTransportsResult.getRequestId());
            startTransportsResult.setStage(StartTransportsResult.Stage.STARTED_SUCCESSFULLY);
            finishStartTransportResult(startTransportsResult);
            startTransportsResultMap.put(startTransportsResult.getRequestId(), startTransportsResult);
            return startTransportsResult;
        }

        Set<String> createdTransportIds = new HashSet<>();
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            // Child results are looked up by each child's own request id, so every child is
            // expected to have stored a result before this runs.
            CreateTransportResult createTransportResult = createTransportResultMap.get(createTransportRequest.getRequestId());
            // Any stage other than CREATED_SUCCESSFULLY, including a null stage, counts as a
            // failure.
            if (!CreateTransportResult.Stage.CREATED_SUCCESSFULLY.equals(createTransportResult.getStage())) {
                allTransportsCreatedSuccessfully = false;
                errorMessages.add(createTransportResult.getErrorMessage());
            }

            // Created ids go into a HashSet, so duplicates collapse and the resulting list is not
            // in request order.
            if (StringUtils.isNotBlank(createTransportResult.getCreatedTransportId())) {
                createdTransportIds.add(createTransportResult.getCreatedTransportId());
            }
        }

        // On success, the entry is finished and stored before the event is published with the
        // transport ids and a null error.
        if (allTransportsCreatedSuccessfully) {
            startTransportsResult.setStage(StartTransportsResult.Stage.STARTED_SUCCESSFULLY);
            startTransportsResult.setCreatedTransportIds(new ArrayList<>(createdTransportIds));
            finishStartTransportResult(startTransportsResult);
            startTransportsResultMap.put(startTransportsResult.getRequestId(), startTransportsResult);

            applicationEventPublisher.publishEvent(new TransportsCreationCompletedEvent(
                    startTransportsResult.getCreatedTransportIds(),
                    startTransportsResult.getReplicationProcessId(),
                    startTransportsResult.getOrganizationId(),
                    null
            ));

            return startTransportsResult;
        } else {
            // For example, the messages "A" and "B" produce "Error messages:", a line break, "A;",
            // a line break, and then "B".
            String errorMessage = String.format("Error messages:%n%s", StringUtils.join(errorMessages, ";" + System.lineSeparator()));
            applicationEventPublisher.publishEvent(new TransportsCreationCompletedEvent(
                    null,
                    startTransportsResult.getReplicationProcessId(),
                    startTransportsResult.getOrganizationId(),
                    errorMessage
            ));

            // The map entry is not updated on this path; the exception follows the published
            // failure event.
            throw new ApplicationException(errorMessage);
        }
    }

    /**
     * Runs license checks per child request based on the types of its tickets. Flags ensure each
     * end-date check runs at most once per call, while object-level checks run for every
     * qualifying request; batchMode stays false throughout.
     */
    private void doLicenseValidations(List<CreateTransportRequest> createTransportRequests, String organizationId, boolean relatedToReplicationProcess) {
        boolean batchMode = false;
        boolean b2bLicenseEndDateAlreadyValidated = false;
        boolean devOpsLicenseEndDateAlreadyValidated = false;
        boolean replicationLicenseEndDateAlreadyValidated = false;
        boolean migrationLicenseEndDateAlreadyValidated = false;

        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            boolean hasDevelopmentTickets = false;
            boolean hasMigrationTickets = false;

            // The B2B check uses only the request's own tracked object ids, not those of its CTS
            // children.
            List<String> requestTrackedObjectIds = createTransportRequest.getTrackedObjectIds();
            List<String> trackedObjectIds = new ArrayList<>(createTransportRequest.getTrackedObjectIds());

            for (List<String> trackedObjectIdsRelatedToCtsChild : createTransportRequest.getCtsChildIdToTrackedObjectIds().values()) {
                trackedObjectIds.addAll(trackedObjectIdsRelatedToCtsChild);
            }

            TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
            ticketSearchCriteria.setTicketIds(createTransportRequest.getTicketIds());

            // Tickets are looked up by the request's ticket ids within the organization. A request
            // holding both development and migration tickets goes through both branches below.
            List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, false);

            for (Ticket ticket : tickets) {
                if (TicketType.DEVELOPMENT.equals(ticket.getTicketType())) {
                    hasDevelopmentTickets = true;
                } else if (TicketType.MIGRATION.equals(ticket.getTicketType())) {
                    hasMigrationTickets = true;
                }
            }

            if (hasDevelopmentTickets) {
                // In replication, development tickets need only the replication end-date check;
                // the B2B, DevOps and object checks are skipped.
                if (relatedToReplicationProcess) {
                    if (!replicationLicenseEndDateAlreadyValidated) {
                        licenseService.validateReplicationLicenseEndDate(organizationId, batchMode);
                        replicationLicenseEndDateAlreadyValidated = true;
                    }
                } else {
                    // Because of the short-circuit, once the B2B date has been validated, later
                    // requests skip the object lookup in hasB2bObjects. For example, with two
                    // non-replication development requests, where only the second holds CLOUD_TPM
                    // objects, the B2B check runs on the second request.
                    if (!b2bLicenseEndDateAlreadyValidated && hasB2bObjects(requestTrackedObjectIds, organizationId, batchMode)) {
                        licenseService.validateB2BLicenseEndDate(organizationId, batchMode);
                        b2bLicenseEndDateAlreadyValidated = true;
                    }
                    if (!devOpsLicenseEndDateAlreadyValidated) {
                        licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
                        devOpsLicenseEndDateAlreadyValidated = true;
                    }
                    // Object licenses are checked for every development request, not only the
                    // first.
                    licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
                            createTransportRequest.getTrackedObjectIds(), TicketType.DEVELOPMENT, createTransportRequest.getLandscapeId(), organizationId, batchMode
                    );
                }
            }

            if (hasMigrationTickets) {
                if (!migrationLicenseEndDateAlreadyValidated) {
                    licenseService.validateMigrationLicenseEndDate(organizationId, batchMode);
                    migrationLicenseEndDateAlreadyValidated = true;
                }

                // Migration object licenses are checked only outside replication, but the
                // migration end date is checked in both cases.
                if (!relatedToReplicationProcess) {
                    licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
                            createTransportRequest.getTrackedObjectIds(), TicketType.MIGRATION, createTransportRequest.getLandscapeId(), organizationId, batchMode
                    );
                }
            }
        }
    }

    /**
     * Undoes a failed start. It marks the parent entry FAILED with the given message, returns its
     * tickets to IN_DEVELOPMENT and deletes any transports its children created. The parent entry
     * must exist, or reading it fails.
     */
    @Transactional
    public void rollbackTransportsAndTickets(@Header("requestId") String requestId, @Header("errorMessage") String errorMessage) {
        log.debug("#rollbackTransportsAndTickets(String requestId, String errorMessage): {}, {}", requestId, errorMessage);

        IMap<String, StartTransportsResult> startTransportsResultMap = hazelcastInstance.getMap("startTransportsResultMap");
        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");

        StartTransportsResult startTransportsResult = startTransportsResultMap.get(requestId);
        List<CreateTransportRequest> createTransportRequests =
                startTransportsResult.getInitialRequest().getCreateTransportRequests();

        List<String> ticketIds = new ArrayList<>();
        List<String> transportIds = new ArrayList<>();
        // Ticket ids are gathered from every child request, but transport ids only from children
        // that have stored a result.
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            ticketIds.addAll(createTransportRequest.getTicketIds());
            CreateTransportResult createTransportResult = createTransportResultMap.get(createTransportRequest.getRequestId());
            if (createTransportResult != null) {
                transportIds.add(createTransportResult.getCreatedTransportId());
            }
        }

        startTransportsResult.setStage(StartTransportsResult.Stage.FAILED);
        startTransportsResult.setErrorMessage(errorMessage);

        log.debug("Deleting Transports and rolling back Tickets related to StartTransportsRequest {}", startTransportsResult.getRequestId());

        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(startTransportsResult.getOrganizationId());
        ticketSearchCriteria.setTicketIds(ticketIds);

        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, false);

        // Every ticket found is reset and updated one at a time, whatever its current status.
        for (Ticket ticket : tickets) {
            ticket.setStatus(TicketStatus.IN_DEVELOPMENT);
            ticketDao.update(ticket);
        }

        // Deletion is skipped when no child result exists.
        if (CollectionUtils.isNotEmpty(transportIds)) {
            transportDeletionService.deleteTransports(
                    transportIds,
                    true,
                    startTransportsResult.getOrganizationId()
            );
        }

        finishStartTransportResult(startTransportsResult);

        // The updated entry is written back last, so readers of the map see FAILED only after the
        // tickets and transports have been handled.
        startTransportsResultMap.put(startTransportsResult.getRequestId(), startTransportsResult);
    }

    /**
     * Marks the result finished and sets the duration in milliseconds. For example, a start of
     * 1000 and an end of 4500 give 3500. The start time must already be set.
     */
    private void finishStartTransportResult(StartTransportsResult startTransportsResult) {
        startTransportsResult.setFinished(true);
        startTransportsResult.setEndTime(new Date());
        startTransportsResult.setDuration(
                startTransportsResult.getEndTime().getTime() - startTransportsResult.getStartTime().getTime()
        );
    }

    /**
     * Returns false for a null or empty id list without querying. Otherwise it returns true if any
     * tracked object found for the organization has the CLOUD_TPM registry type.
     */
    private boolean hasB2bObjects(List<String> trackedObjectIds, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(trackedObjectIds)) {
            return false;
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        return trackedObjects.stream().anyMatch(trackedObject -> RegistryType.CLOUD_TPM == trackedObject.getRegistryType());
    }
}
