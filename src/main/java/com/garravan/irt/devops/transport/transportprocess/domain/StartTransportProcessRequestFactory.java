/*
 * Turns each kind of transport operation request (import, rollback, completion, batch import,
 * batch rollback and check import) into one or more StartTransportProcessRequest objects. Each
 * path loads transports with their links, decides a process type and a target landscape item, and
 * stamps a fresh random request ID plus organization and user data taken from the incoming
 * request. It then initializes tracked objects for the transport's items before returning. The
 * batch import and check import paths reuse the single import path for each transport ID and then
 * adjust or filter its results. The private helpers choose the target item and process type, and
 * throw when no target can be determined.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchRollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CheckImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteTransportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.RollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.BatchRollbackValidator;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class StartTransportProcessRequestFactory {

    /**
     * Used only by the batch rollback path, to find active transports by batch ID.
     */
    private final TransportDao transportDao;
    /**
     * Loads transports together with their links, so that builders and validators work on fully
     * populated transports.
     */
    private final TransportSearchService transportSearchService;
    /**
     * Initializes tracked objects for transport items, once for each request built.
     */
    private final TransportModelInitializationService transportModelInitializationService;
    /**
     * Runs before any batch rollback request is built.
     */
    private final BatchRollbackValidator batchRollbackValidator;

    /**
     * Builds a single import request. No importability check happens here, so callers such as the
     * check import path filter the result afterwards. A target that cannot be determined raises
     * IllegalArgumentException before anything is built.
     */
    public StartTransportProcessRequest create(ImportRequest importRequest) {

        Transport transport = transportSearchService.getTransportByIdWithLinks(
            importRequest.getTransportId(),
            importRequest.getOrganizationId()
        );

        TransportProcessType transportProcessType = determineTransportProcessTypeForImportRequest(importRequest, transport);

        String targetLandscapeItemId = determineTargetLandscapeIdForImport(transport);

        // Only the import path sets the replication process ID and the suppress-validation flag;
        // the batch and check paths get them by reusing this path, and the other builders leave
        // both unset.
        StartTransportProcessRequest startTransportProcessRequest = StartTransportProcessRequest
            .builder()
            .requestId(UUID.randomUUID().toString())
            .organizationId(importRequest.getOrganizationId())
            .replicationProcessId(importRequest.getReplicationProcessId())
            .transportProcessType(transportProcessType)
            .transportId(transport.getId())
            .targetLandscapeItemId(targetLandscapeItemId)
            .suppressValidationWhenPossible(importRequest.isSuppressValidationWhenPossible())
            .creatorUserName(importRequest.getCurrentUserName())
            .creatorUserTechnicalId(importRequest.getCurrentUserTechnicalId())
            .useBatchSqlSession(importRequest.isUseBatchSqlSession())
            .transport(transport)
            .build();

        // Tracked objects are initialized from the request's own transport, organization and SQL
        // session flag, so this call has to follow build().
        transportModelInitializationService.initTrackedObjectsForTransportItems(
            startTransportProcessRequest.getTransport().getTransportItems(),
            startTransportProcessRequest.getOrganizationId(),
            startTransportProcessRequest.isUseBatchSqlSession()
        );
        log.trace("Created StartTransportProcessRequest: {}", startTransportProcessRequest);
        return startTransportProcessRequest;
    }

    /**
     * Builds a single rollback request. Transports that belong to a batch are rejected here and
     * must go through the batch rollback path instead.
     */
    public StartTransportProcessRequest create(RollbackRequest rollbackRequest) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(
            rollbackRequest.getTransportId(),
            rollbackRequest.getOrganizationId()
        );

        // A non-null batch ID marks a transport imported as part of a batch, so a single rollback
        // is refused with ApplicationException.
        if (transport.getBatchId() != null) {
            throw new ApplicationException(
                String.format(
                    "Transport %s was imported in batch mode, use batch rollback operation to perform rollback of the whole batch. " +
                        "Rollback of single transports in batch are not allowed due to consistency issues in some use cases " +
                        "that can't be easily identified.",
                    transport.getTechnicalTransportId()
                )
            );
        }


        // For a non-binary landscape the target is the transport's rollback item, not its import
        // target.
        String targetLandscapeItemId = determineTargetLandscapeIdForRollback(transport);

        // The process type is always ROLLBACK here, and no replication process ID or
        // suppress-validation flag is set.
        StartTransportProcessRequest startTransportProcessRequest = StartTransportProcessRequest
            .builder()
            .requestId(UUID.randomUUID().toString())
            .organizationId(rollbackRequest.getOrganizationId())
            .transportProcessType(TransportProcessType.ROLLBACK)
            .transportId(transport.getId())
            .targetLandscapeItemId(targetLandscapeItemId)
            .creatorUserName(rollbackRequest.getCurrentUserName())
            .creatorUserTechnicalId(rollbackRequest.getCurrentUserTechnicalId())
            .useBatchSqlSession(rollbackRequest.isUseBatchSqlSession())
            .transport(transport)
            .build();

        transportModelInitializationService.initTrackedObjectsForTransportItems(
            startTransportProcessRequest.getTransport().getTransportItems(),
            startTransportProcessRequest.getOrganizationId(),
            startTransportProcessRequest.isUseBatchSqlSession()
        );
        log.trace("Created StartTransportProcessRequest: {}", startTransportProcessRequest);
        return startTransportProcessRequest;
    }

    /**
     * Builds one completion request for each transport ID that can still be completed and silently
     * drops the others. If none remain, which includes an empty ID list, ApplicationException is
     * thrown.
     */
    public List<StartTransportProcessRequest> create(CompleteTransportRequest request) {

        List<StartTransportProcessRequest> startTransportProcessRequests = request.getTransportIds()
            .stream()
            .map(transportId -> transportSearchService.getTransportByIdWithLinks(transportId, request.getOrganizationId(), true))
            .filter(Transport::isPossibleToCompleteTransport)
            .map(transport -> {
                StartTransportProcessRequest startTransportProcessRequest = StartTransportProcessRequest
                    .builder()
                    .requestId(UUID.randomUUID().toString())
                    .transportProcessType(determineTransportProcessTypeForCompleteTransportRequest(transport))
                    .organizationId(request.getOrganizationId())
                    .transportId(transport.getId())
                    .targetLandscapeItemId(determineTargetLandscapeIdForTransportCompletion(transport))
                    .creatorUserName(request.getCurrentUserName())
                    .creatorUserTechnicalId(request.getCurrentUserTechnicalId())
                    .useBatchSqlSession(request.isUseBatchSqlSession())
                    .transport(transport)
                    .build();

                transportModelInitializationService.initTrackedObjectsForTransportItems(
                    startTransportProcessRequest.getTransport().getTransportItems(),
                    startTransportProcessRequest.getOrganizationId(),
                    startTransportProcessRequest.isUseBatchSqlSession()
                );
                return startTransportProcessRequest;
            })
            .collect(Collectors.toList());
        // Example: a request with three IDs, none of which can be completed, fails with "Couldn't
        // process completion of 3 transports from request: none of them can be completed".
        if (startTransportProcessRequests.isEmpty()) {
            throw new ApplicationException(String.format(
                "Couldn't process completion of %d transports from request: none of them can be completed",
                request.getTransportIds().size()
            ));
        }
        log.trace("Created StartTransportProcessRequests: {}", startTransportProcessRequests);
        return startTransportProcessRequests;
    }

    /**
     * Runs the single import path for each transport ID, passing along the request's
     * do-not-activate-changelist flag. It then replaces the process type with a batch type and
     * stamps the shared batch ID. No transport is filtered out, and a target that cannot be
     * determined for any one transport aborts the whole batch with IllegalArgumentException.
     */
    public List<StartTransportProcessRequest> create(BatchImportRequest request) {

        List<StartTransportProcessRequest> startTransportProcessRequests = request.getTransportIds()
            .stream()
            .map(transportId -> create(
                    ImportRequest.create(
                        transportId,
                        request.isDoNotActivateChangelist(),
                        false,
                        request.getCurrentUserName(),
                        request.getCurrentUserTechnicalId(),
                        request.getOrganizationId(),
                        request.isUseBatchSqlSession()
                    )
                )
            )
            .peek(startTransportProcessRequest -> {
                // If the type chosen by the single import path reports
                // isPiIntegrationDirectoryImportWithoutChangelistActivation, the batch variant of
                // that type is used; in every other case BATCH_IMPORT replaces it.
                if (startTransportProcessRequest
                    .getTransportProcessType()
                    .isPiIntegrationDirectoryImportWithoutChangelistActivation()) {
                    startTransportProcessRequest.setTransportProcessType(
                        TransportProcessType.PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION
                    );
                } else {
                    startTransportProcessRequest.setTransportProcessType(
                        TransportProcessType.BATCH_IMPORT
                    );
                }
                // Every request in the result carries the same batch ID, taken from the incoming
                // request.
                startTransportProcessRequest.setBatchId(request.getBatchId());
            })
            .collect(Collectors.toList());
        log.trace("Created StartTransportProcessRequests: {}", startTransportProcessRequests);
        return startTransportProcessRequests;
    }

    /**
     * Builds rollback requests for the active transports of a batch. The batch must contain at
     * least one active transport. Transports that cannot be rolled back are dropped only after
     * validation, so the result may be empty without raising an error.
     */
    public List<StartTransportProcessRequest> create(BatchRollbackRequest batchRollbackRequest) {
        List<Transport> transportsFoundByBatchId = transportDao.searchByCriteria(
            TransportSearchCriteria
                .builder(batchRollbackRequest.getOrganizationId())
                .batchIds(Collections.singletonList(batchRollbackRequest.getBatchId()))
                .active(true)
                .build(),
            batchRollbackRequest.isUseBatchSqlSession()
        );
        // An empty search result is rejected with IllegalArgumentException, unlike an empty list
        // after the rollback filter below.
        if (transportsFoundByBatchId.isEmpty()) {
            throw new IllegalArgumentException(
                "No active transports were found by batch id " + batchRollbackRequest.getBatchId()
            );
        }

        // Search results are fetched again, one at a time, with links, so the validator and the
        // builders receive fully populated transports.
        List<Transport> fullyInitializedTransportsToProcess = transportsFoundByBatchId.stream()
            .map(transport -> transportSearchService.getTransportByIdWithLinks(
                transport.getId(),
                batchRollbackRequest.getOrganizationId(),
                false
            ))
            .collect(Collectors.toList());

        // Validation sees every active transport in the batch, including those the rollback filter
        // later drops.
        batchRollbackValidator.requireThatTransportsForBatchRollbackDoNotHaveIncompleteImports(
            fullyInitializedTransportsToProcess,
            batchRollbackRequest
        );

        List<StartTransportProcessRequest> startTransportProcessRequests = fullyInitializedTransportsToProcess
            .stream()
            .filter(Transport::isPossibleToRollback)
            .map(transport -> {
                Landscape landscape = transport.getLandscape();
                StartTransportProcessRequest startTransportProcessRequest = StartTransportProcessRequest
                    .builder()
                    .requestId(UUID.randomUUID().toString())
                    .organizationId(batchRollbackRequest.getOrganizationId())
                    .transportId(transport.getId())
                    .transportProcessType(TransportProcessType.BATCH_ROLLBACK)
                    .targetLandscapeItemId(landscape.getFirstTargetLandscapeItemId())
                    .creatorUserName(batchRollbackRequest.getCurrentUserName())
                    .creatorUserTechnicalId(batchRollbackRequest.getCurrentUserTechnicalId())
                    .useBatchSqlSession(batchRollbackRequest.isUseBatchSqlSession())
                    .transport(transport)
                    .build();

                transportModelInitializationService.initTrackedObjectsForTransportItems(
                    startTransportProcessRequest.getTransport().getTransportItems(),
                    startTransportProcessRequest.getOrganizationId(),
                    startTransportProcessRequest.isUseBatchSqlSession()
                );
                return startTransportProcessRequest;
            }
            )
            .collect(Collectors.toList());
        log.trace("Created StartTransportProcessRequests objects: {}", startTransportProcessRequests);
        return startTransportProcessRequests;
    }

    /**
     * Runs the single import path for each ID, passing false where the batch path passes its
     * do-not-activate-changelist flag, and keeps only importable transports. Tracked objects are
     * initialized for every ID, including those dropped by the filter, and a target lookup failure
     * for any ID aborts the whole call.
     */
    public List<StartTransportProcessRequest> create(CheckImportRequest request) {
        List<StartTransportProcessRequest> startTransportProcessRequests = request.getTransportIds()
            .stream()
            .map(transportId -> create(
                    ImportRequest.create(
                        transportId,
                        false,
                        false,
                        request.getCurrentUserName(),
                        request.getCurrentUserTechnicalId(),
                        request.getOrganizationId(),
                        request.isUseBatchSqlSession()
                    )
                )
            )
            .filter(startTransportProcessRequest -> {
                if (request.getSynchronizedTargetAgentId() == null) {
                    return startTransportProcessRequest.getTransport().isPossibleToImport();
                } else {
                    // Example: if the synchronized target agent ID is A, a transport whose target
                    // item belongs to agent B is dropped even when it can be imported.
                    boolean targetLandscapeItemIdHasAgentFromRequest = startTransportProcessRequest
                        .getTargetLandscapeItem()
                        .getAgentId()
                        .equals(request.getSynchronizedTargetAgentId());
                    return startTransportProcessRequest.getTransport().isPossibleToImport() && targetLandscapeItemIdHasAgentFromRequest;
                }
            })
            .peek(startTransportProcessRequest -> {
                // The skip-permissions flag and the synchronized agent ID are copied only onto
                // requests that pass the filter.
                startTransportProcessRequest.setSkipPermissionsCheck(request.isSkipPermissionsCheck());
                startTransportProcessRequest.setSynchronizedTargetAgentId(request.getSynchronizedTargetAgentId());
            })
            .collect(Collectors.toList());
        log.trace("Created StartTransportProcessRequests: {}", startTransportProcessRequests);
        return startTransportProcessRequests;
    }

    /**
     * A binary landscape always imports into its first target item; otherwise the transport names
     * its own import item. A null result in either case raises IllegalArgumentException carrying
     * the technical transport ID.
     */
    private String determineTargetLandscapeIdForImport(Transport transport) {
        String targetLandscapeItemId = transport.getLandscape().isBinary() ?
            transport.getLandscape().getFirstTargetLandscapeItemId() :
            transport.getLandscapeItemIdToImportTo();
        if (targetLandscapeItemId == null) {
            throw new IllegalArgumentException(
                "Couldn't determine target landscape id for import. Transport: " + transport.getTechnicalTransportId()
            );
        }

        log.debug("Determined target landscape id: {}", targetLandscapeItemId);
        return targetLandscapeItemId;
    }

    /**
     * Same rule as for import, except that a non-binary landscape uses the transport's rollback
     * item.
     */
    private String determineTargetLandscapeIdForRollback(Transport transport) {
        String targetLandscapeItemId = transport.getLandscape().isBinary() ?
            transport.getLandscape().getFirstTargetLandscapeItemId() :
            transport.getLandscapeItemIdToRollback();
        if (targetLandscapeItemId == null) {
            throw new IllegalArgumentException(
                "Couldn't determine target landscape id for rollback. Transport: " + transport.getTechnicalTransportId()
            );
        }

        log.debug("Determined target landscape id: {}", targetLandscapeItemId);
        return targetLandscapeItemId;
    }

    /**
     * Same rule as for import, except that a non-binary landscape uses the transport's completion
     * item.
     */
    private String determineTargetLandscapeIdForTransportCompletion(Transport transport) {
        String targetLandscapeItemId = transport.getLandscape().isBinary() ?
            transport.getLandscape().getFirstTargetLandscapeItemId() :
            transport.getLandscapeItemIdToCompleteTransport();
        if (targetLandscapeItemId == null) {
            throw new IllegalArgumentException(
                "Couldn't determine target landscape id for transport completion. Transport: " + transport.getTechnicalTransportId()
            );
        }

        log.debug("Determined target landscape id: {}", targetLandscapeItemId);
        return targetLandscapeItemId;
    }

    /**
     * Starts from IMPORT and checks two special cases in order; the first match wins.
     */
    private TransportProcessType determineTransportProcessTypeForImportRequest(ImportRequest importRequest, Transport transport) {
        TransportProcessType transportProcessType = TransportProcessType.IMPORT;
        // First case: a PI landscape importing an integration directory web service transport with
        // changelist activation suppressed. Because && short-circuits, the additional data is read
        // only for PI landscapes.
        if (
            transport.getLandscape().getPlatform().isPi() &&
                transport.getDeserializedAdditionalData().getRegistryType() == RegistryType.INTEGRATION_DIRECTORY &&
                transport.getTransportType() == TransportType.WEB_SERVICE &&
                importRequest.isDoNotActivateChangelist()
        ) {
            transportProcessType = TransportProcessType.PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION;
        } else if (
            transport.getLandscape().getPlatform().isPi() &&
                !transport.getLandscape().isUseIntegratedTransportManagement()
                && (transport.getTransportType().isFileTransport() || transport.getTransportType().isCtsTransport())
        ) {
            // Reached only when the first case fails: PI landscapes without integrated transport
            // management that import file or CTS transports get the check import type.
            transportProcessType = TransportProcessType.PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT;
        }

        log.debug("Determined transport process type for import: {}", transportProcessType);
        return transportProcessType;
    }

    /**
     * Defaults to TRANSPORT_PROCESS_COMPLETION. A PI integration directory web service transport
     * that has a created changelist to activate is completed by activating that changelist
     * instead.
     */
    private TransportProcessType determineTransportProcessTypeForCompleteTransportRequest(Transport transport) {
        TransportProcessType transportProcessType = TransportProcessType.TRANSPORT_PROCESS_COMPLETION;
        if (
            transport.getLandscape().getPlatform().isPi() &&
                transport.getDeserializedAdditionalData().getRegistryType() == RegistryType.INTEGRATION_DIRECTORY &&
                transport.getTransportType() == TransportType.WEB_SERVICE &&
                transport.getDeserializedAdditionalData().getCreatedChangelistToActivate() != null
        ) {
            transportProcessType = TransportProcessType.PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION;
        }

        log.debug("Determined transport process type for transport completion: {}", transportProcessType);
        return transportProcessType;
    }


}
