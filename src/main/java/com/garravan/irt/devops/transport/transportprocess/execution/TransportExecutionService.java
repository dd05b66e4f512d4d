/*
 * Runs one step of a transport process. A Camel-bound entry point takes a TransportProcess body
 * and a per-type map of processed objects, then runs either completion or an import or rollback.
 * Import and rollback are dispatched on the target agent's platform to the CPI, API management or
 * PRO services. Before a non-rollback import, a compressed JSON changes overview is stored in the
 * blob store for eligible items of binary PRO landscapes, and each source item is repointed to it.
 * The TransportProcess is shared mutable state: each stage change is followed by syncResult, and
 * finally blocks repeat syncResult so the result is synced even when a step throws.
 */
package com.garravan.irt.devops.transport.transportprocess.execution;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.MissingDependenciesForTransportFunctionalityException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.pro.ObjectChangesOverviewService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportItemChangesOverviewResult;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.execution.apimgmt.ApiManagementRollbackService;
import com.garravan.irt.devops.transport.transportprocess.execution.apimgmt.ApiManagementTransportService;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.CpiDiscoveryContentTransportService;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.CpiRollbackService;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.CpiTransportService;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b.B2BTransportService;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b.IntegrationAdvisoryTransportService;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.PiRollbackService;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.PiTransportService;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.PiWsTransportService;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Service
@Slf4j
@SuppressWarnings("java:S107")
public class TransportExecutionService {

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TransportDao transportDao;
    /**
     * This and the next two PI services are optional beans (required = false) and may be null.
     * Every use below first checks for null and throws
     * MissingDependenciesForTransportFunctionalityException carrying the source agent URL.
     */
    private final PiTransportService piTransportService;
    private final PiWsTransportService piWsTransportService;
    private final PiRollbackService piRollbackService;
    private final CpiTransportService cpiTransportService;
    private final B2BTransportService b2BTransportService;
    private final IntegrationAdvisoryTransportService integrationAdvisoryTransportService;
    private final CpiRollbackService cpiRollbackService;
    private final ApiManagementTransportService apiManagementTransportService;
    private final ApiManagementRollbackService apiManagementRollbackService;
    private final ObjectChangesOverviewService objectChangesOverviewService;
    /**
     * Turns the changes overview into the JSON bytes stored as the blob payload.
     */
    private final ObjectMapper jsonObjectMapper;
    private final CpiDiscoveryContentTransportService cpiDiscoveryContentTransportService;

    public TransportExecutionService(
        BlobStoreEntryDao blobStoreEntryDao,
        TransportDao transportDao,
        @Autowired(required = false) PiTransportService piTransportService,
        @Autowired(required = false) PiWsTransportService piWsTransportService,
        @Autowired(required = false) PiRollbackService piRollbackService,
        CpiTransportService cpiTransportService,
        B2BTransportService b2BTransportService,
        IntegrationAdvisoryTransportService integrationAdvisoryTransportService,
        CpiRollbackService cpiRollbackService,
        ApiManagementTransportService apiManagementTransportService,
        ApiManagementRollbackService apiManagementRollbackService,
        ObjectChangesOverviewService objectChangesOverviewService,
        CpiDiscoveryContentTransportService cpiDiscoveryContentTransportService,
        ObjectMapper jsonObjectMapper) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.transportDao = transportDao;
        this.piTransportService = piTransportService;
        this.piWsTransportService = piWsTransportService;
        this.piRollbackService = piRollbackService;
        this.cpiTransportService = cpiTransportService;
        this.b2BTransportService = b2BTransportService;
        this.integrationAdvisoryTransportService = integrationAdvisoryTransportService;
        this.cpiRollbackService = cpiRollbackService;
        this.apiManagementTransportService = apiManagementTransportService;
        this.apiManagementRollbackService = apiManagementRollbackService;
        this.objectChangesOverviewService = objectChangesOverviewService;
        this.jsonObjectMapper = jsonObjectMapper;
        this.cpiDiscoveryContentTransportService = cpiDiscoveryContentTransportService;
    }

    /**
     * Camel binds the process from the message body and the two maps from headers. The
     * processed-objects map groups ObjectTransportContext entries per tracked type, keyed by
     * String, and is handed on to the import services that take it. Completion is chosen by the
     * request's process type, not by the rollback flag.
     */
    @Transactional
    public void executeTransport(
        @Body TransportProcess transportProcess,
        @Header("postSynchronizationRequests") List<CttSynchronizationRequest> postSynchronizationRequests,
        @Header("processedObjectIdsPerTypeMap") Map<TrackedObjectType, Map<String, ObjectTransportContext>> processedObjectIdsPerTypeMap
    ) {
        log.debug("#executeTransport(TransportProcess transportProcess, List<CttSynchronizationRequest> postSynchronizationRequests, Map<TrackedObjectType, Set<String>> processedObjectIdsPerTypeMap): {},...,{}",
            transportProcess.getStartTransportProcessRequest(), processedObjectIdsPerTypeMap);
        log.trace("Transport process: {}", transportProcess);
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        try {
            if (startTransportProcessRequest.getTransportProcessType().isTransportProcessCompletion()) {
                executeTransportCompletion(transportProcess);
            } else {
                executeImportOrRollback(transportProcess, processedObjectIdsPerTypeMap);
            }
        } finally {
            // Runs whether the chosen branch returns or throws, so any stage or item results
            // recorded before a failure are synced before the exception propagates.
            transportProcess.syncResult();
        }
    }

    /**
     * Sets and syncs the in-progress stage first, then switches on the target platform. In each
     * platform case a rollback request goes to that platform's rollback service and breaks out
     * early, so rollback never reaches the import calls.
     */
    private void executeImportOrRollback(
        TransportProcess transportProcess,
        Map<TrackedObjectType, Map<String, ObjectTransportContext>> processedObjectIdsPerTypeMap
    ) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        log.debug("Executing {}", startTransportProcessRequest.isRollback() ? "rollback" : "import");
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        Transport transport = startTransportProcessRequest.getTransport();
        Landscape landscape = transport.getLandscape();
        // Only imports build the changes overview. The stage is synced before it runs, so a
        // failure while storing overviews still leaves IMPORT_IN_PROGRESS visible.
        if (!startTransportProcessRequest.isRollback()) {
            transportProcess.setStage(TransportProcessStage.IMPORT_IN_PROGRESS);
            transportProcess.syncResult();
            storeObjectsChangesOverviewForTransportItems(transportProcess);
        } else {
            transportProcess.setStage(TransportProcessStage.ROLLBACK_IN_PROGRESS);
            transportProcess.syncResult();
        }
        switch (targetAgent.getPlatform()) {
            case CPI: {
                if (startTransportProcessRequest.isRollback()) {
                    cpiRollbackService.rollback(transportProcess);
                    break;
                }

                // CPI import order is discovery content, then integration content, then
                // integration advisory, then B2B. Only the first two receive the processed-objects
                // map.
                cpiDiscoveryContentTransportService.transport(transportProcess, processedObjectIdsPerTypeMap);
                cpiTransportService.transport(transportProcess, processedObjectIdsPerTypeMap);
                integrationAdvisoryTransportService.transport(transportProcess);
                b2BTransportService.transport(transportProcess);
                break;
            }
            case API_MANAGEMENT: {
                if (startTransportProcessRequest.isRollback()) {
                    apiManagementRollbackService.rollback(transportProcess);
                    break;
                }
                apiManagementTransportService.transport(transportProcess, processedObjectIdsPerTypeMap);
                break;
            }
            case PRO: {
                // PRO rollback needs the rollback bean, integrated transport management on the
                // landscape and an INTEGRATION_DIRECTORY registry type on the transport. Any other
                // combination, such as a REPOSITORY transport, fails with ApplicationException.
                if (startTransportProcessRequest.isRollback()) {
                    if (piRollbackService == null) {
                        throw new MissingDependenciesForTransportFunctionalityException(startTransportProcessRequest.getSourceAgent().getUrl());
                    }
                    if (landscape.isUseIntegratedTransportManagement()
                        && RegistryType.INTEGRATION_DIRECTORY.equals(transport.getDeserializedAdditionalData().getRegistryType())) {
                        piRollbackService.rollbackTransportedIntegrationDirectoryObjects(transportProcess);
                    } else {
                        throw new ApplicationException("It is possible to perform rollback for PRO system only " +
                            "if landscape uses integrated transport management and transport contains integration directory objects");
                    }
                    break;
                }
                // Both PI services must be present even though each branch uses at most one.
                // Without integrated transport management, the import is only checked as a file or
                // CTS transport. With it, a REPOSITORY registry type goes to repository transport,
                // and any other value, null included, goes to integration directory transport with
                // the processed-objects map.
                if (piTransportService == null || piWsTransportService == null) {
                    throw new MissingDependenciesForTransportFunctionalityException(startTransportProcessRequest.getSourceAgent().getUrl());
                } else if (!landscape.isUseIntegratedTransportManagement()) {
                    piTransportService.checkImportForPiFileOrCtsTransport(transportProcess);
                } else if (RegistryType.REPOSITORY.equals(transport.getDeserializedAdditionalData().getRegistryType())) {
                    piTransportService.transportRepositoryObjects(transportProcess);
                } else {
                    piWsTransportService.transportIntegrationDirectoryObjects(transportProcess, processedObjectIdsPerTypeMap);
                }
                break;
            }
            // Any other platform fails with an ApplicationException naming it; the caller's
            // finally block still syncs the result.
            default: {
                throw new ApplicationException(
                    String.format("Unexpected state has been determined during transport processing. Transport for %s platform is not supported", targetAgent.getPlatform())
                );
            }
        }

    }

    /**
     * Always sets and syncs COMPLETION_IN_PROGRESS, but only the PI integration directory
     * changelist activation type does further work. For any other completion type the method ends
     * there. The type is read from the process itself rather than from the start request.
     */
    private void executeTransportCompletion(TransportProcess transportProcess) {
        log.debug("Executing transport completion");
        transportProcess.setStage(TransportProcessStage.COMPLETION_IN_PROGRESS);
        transportProcess.syncResult();
        if (transportProcess.getType().isPiIntegrationDirectoryImportChangelistActivation()) {
            log.debug("Transport type is PiIntegrationDirectoryImportChangelistActivation");
            if (piWsTransportService == null) {
                throw new MissingDependenciesForTransportFunctionalityException(
                    transportProcess.getStartTransportProcessRequest().getSourceAgent().getUrl()
                );
            }
            piWsTransportService.activatePreviouslyCreatedChangelist(transportProcess);
        }
    }

    /**
     * Builds and stores overviews only when the landscape is binary and its platform is PRO. Each
     * stored overview belongs to the source item behind a pending target item. All blob and item
     * writes use the request's batch SQL session flag.
     */
    private void storeObjectsChangesOverviewForTransportItems(TransportProcess transportProcess) {
        log.debug("#storeObjectsChangesOverviewForTransportItems(TransportProcess transportProcess): {}", transportProcess.getRequestId());
        try {
            StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
            boolean batchMode = startTransportProcessRequest.isUseBatchSqlSession();
            Transport transport = startTransportProcessRequest.getTransport();
            Landscape landscape = transport.getLandscape();
            String creatorUserName = startTransportProcessRequest.getCreatorUserName();
            // Leaving early still passes through the finally block, so the process is synced on
            // this path too.
            if (!landscape.isBinary() || !landscape.getPlatform().equals(Platform.PRO)) {
                return;
            }
            // Id index over every item of the transport, used to find each target item's source
            // item. Collectors.toMap throws IllegalStateException if two items share an id.
            Map<String, TransportItem> transportItemIdToTransportItemMap = transport.getTransportItems().stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
            // Keeps target items, meaning not source items, that are neither IMPORTED_SUCCESSFULLY
            // nor SKIPPED_BECAUSE_ALREADY_EXIST and whose source item is in this same transport.
            // For example, a target item whose source id points to another item in the list is
            // kept, unless it is already IMPORTED_SUCCESSFULLY.
            transport.getTransportItems()
                .stream()
                .filter(transportItem ->
                    !transportItem.isSourceTransportItem()
                        && !SetUtils.hashSet(TransportItemStatus.IMPORTED_SUCCESSFULLY, TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST)
                        .contains(transportItem.getStatus())
                        && transportItemIdToTransportItemMap.get(transportItem.getSourceTransportItemId()) != null
                ).forEach(transportItem -> {
                    TransportItem sourceTransportItem = transportItemIdToTransportItemMap.get(transportItem.getSourceTransportItemId());
                    // The overview is computed from the source item, not the target item, against
                    // this landscape.
                    Optional<TransportItemChangesOverviewResult> changesOverviewResult =
                        objectChangesOverviewService.prepareTransportItemChangesOverview(
                            sourceTransportItem,
                            landscape,
                            batchMode
                        );

                    // No overview means the item is skipped and its source item's stored overview
                    // id is left unchanged. This return only ends the current lambda call, so the
                    // loop moves on to the next item.
                    if (!changesOverviewResult.isPresent()) {
                        return;
                    }
                    try {

                        // The payload is compressed in place before insert, and the entry's id
                        // read after the insert becomes the source item's new overview reference.
                        BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
                        blobStoreEntry.setOrganizationId(startTransportProcessRequest.getOrganizationId());
                        blobStoreEntry.setEntryType(BlobStoreEntryType.TRANSPORT_ITEM_CHANGES_OVERVIEW);
                        blobStoreEntry.setPayload(jsonObjectMapper.writeValueAsBytes(changesOverviewResult.get()));
                        blobStoreEntry.compress();
                        blobStoreEntry.setCreatedBy(creatorUserName);
                        blobStoreEntry.setCreationDate(new Date());
                        blobStoreEntryDao.insert(blobStoreEntry, batchMode);

                        // The old id is captured before it is overwritten. The new blob is
                        // inserted and the item updated before the old blob is deleted, so the
                        // item is never left pointing at a removed entry. A blank old id means
                        // there is nothing to delete.
                        String oldStoredObjectChangesOverviewId = sourceTransportItem.getStoredObjectChangesOverviewId();
                        sourceTransportItem.setStoredObjectChangesOverviewId(blobStoreEntry.getId());
                        transportDao.updateTransportItem(sourceTransportItem, batchMode);

                        if (StringUtils.isNotBlank(oldStoredObjectChangesOverviewId)) {
                            blobStoreEntryDao.deleteByIds(
                                Collections.singletonList(oldStoredObjectChangesOverviewId),
                                batchMode
                            );
                        }

                    } catch (JacksonException ex) {
                        // Both failures are rethrown as ApplicationException. It escapes the
                        // forEach, skips the remaining items and leaves the import before any
                        // platform service has run.
                        log.error("Cannot serialize TransportItemChangesOverviewResult: ", ex);
                        throw new ApplicationException("Cannot serialize TransportItemChangesOverviewResult: ", ex);
                    } catch (IOException ex) {
                        // An IOException raised in this block, such as one from compress(), ends
                        // processing the same way.
                        log.error("Cannot compress TransportItemChangesOverviewResult: ", ex);
                        throw new ApplicationException("Cannot compress TransportItemChangesOverviewResult: ", ex);
                    }
                });
        } finally {
            // Syncs on normal return, early return and exception alike.
            transportProcess.syncResult();
        }
    }

}
