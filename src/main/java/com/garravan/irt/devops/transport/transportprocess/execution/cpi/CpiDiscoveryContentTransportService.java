/*
 * Moves configure-only CPI content from the source landscape item of a transport to its target
 * landscape item, using packages from the target system's Discover content. transport() selects
 * the matching source and target transport items, groups the source items by tracked object type,
 * and runs a package pass first. That pass either finds each package already on the target or
 * copies it from Discover content, and it records a PackageCopyOutcome per source package name in
 * a map shared with all later passes. Each later pass handles one artifact type: it reads those
 * outcomes, skips artifacts whose package cannot be used, expects the rest inside the target
 * package, optionally deploys them and marks their target items for synchronization. Failures are
 * written per item to its ObjectTransportContext, so one bad object does not stop the remaining
 * items of a pass.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiFunctionLibrariesClient;
import com.garravan.integration.cpi.client.CpiImportedArchivesClient;
import com.garravan.integration.cpi.client.CpiIntegrationDocumentClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.CustomTagsConfigurationClient;
import com.garravan.integration.cpi.client.DiscoverContentApiClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.client.IntegrationPackageCustomTagsClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.facade.SecurityContentObjectsServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TechnicalNameAndDisplayedName;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.TransportEntitiesContextFactory;
import com.garravan.irt.devops.transport.cpi.CpiObjectModelFactory;
import com.garravan.irt.devops.transport.cpi.CpiSecurityContentReferenceService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.exception.CpiEntityIsLockedExceptionHandler;
import com.garravan.irt.devops.transport.exception.DefaultExceptionHandler;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiIFlowTransportConfigurationService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.CpiObjectImportExecutionValidator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.ObjectMapper;

/**
 * Extends AbstractCpiTransportService, which supplies the shared clients and helpers used here
 * (getArtifactData, applyIFlowConfiguration, deployIFlowIfNecessary,
 * saveTargetObjectIdThatWillBeUsedDuringRollingBack and the parameter and security content
 * routines); this subclass adds the Discover-content package flow and the order in which the
 * passes run.
 */
@Slf4j
@Service
public class CpiDiscoveryContentTransportService extends AbstractCpiTransportService {

    /**
     * Used only by transportFunctionLibraries, to deploy function libraries that arrived with the
     * copied package; the other artifact clients are inherited from the base class.
     */
    private final CpiFunctionLibrariesClient cpiFunctionLibrariesClient;
    /**
     * Used to list the Discover content packages available on the target system, to find one of
     * them by technical name, and to copy it into the target's content.
     */
    private final DiscoverContentApiClient discoverContentApiClient;

    /**
     * Every dependency except the function libraries client goes straight to the base class;
     * discoverContentApiClient is passed up as well and is also kept in a field of this class.
     */
    public CpiDiscoveryContentTransportService(
        CpiSecurityContentReferenceService cpiSecurityContentReferenceService,
        CpiIFlowTransportConfigurationService cpiIFlowTransportConfigurationService,
        TicketMapper ticketMapper,
        TrackedObjectsMapper trackedObjectsMapper,
        BlobStoreEntryMapper blobStoreEntryMapper,
        TransportConfigurationMapper transportConfigurationMapper,
        AgentMapper agentMapper,
        TransportDao transportDao,
        TicketDao ticketDao,
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao,
        LandscapeService landscapeService,
        SecurityContentCredentialDao securityContentCredentialDao,
        IntegrationContentClient integrationContentClient,
        CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient,
        DiscoverContentApiClient discoverContentApiClient,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        CpiIntegrationFlowClient cpiIntegrationFlowClient,
        CpiValueMappingClient cpiValueMappingClient,
        CpiScriptCollectionClient cpiScriptCollectionClient,
        CpiMessageMappingClient cpiMessageMappingClient,
        CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader,
        IntegrationPackageClient integrationPackageClient,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        TrackedObjectDao trackedObjectDao,
        TrackedObjectSearchService trackedObjectSearchService,
        CpiRuntimeArtifactClient cpiRuntimeArtifactClient,
        TransportEntitiesContextFactory transportEntitiesContextFactory,
        CpiObjectModelFactory cpiObjectModelFactory,
        TargetTransportItemHandler targetTransportItemHandler,
        TransportProgressTracer transportProgressTracer,
        CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
        IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient,
        CustomTagsConfigurationClient customTagsConfigurationClient,
        RequestContextCreationService requestContextCreationService,
        TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade,
        SecurityContentObjectsServiceFacade securityContentObjectsServiceFacade,
        CpiFunctionLibrariesClient cpiFunctionLibrariesClient,
        CpiImportedArchivesClient cpiImportedArchivesClient,
        PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade,
        CpiObjectImportExecutionValidator cpiObjectImportExecutionValidator,
        IFlowConfigurationProcessor iFlowConfigurationProcessor
    ) {
        super(ticketMapper, trackedObjectsMapper, blobStoreEntryMapper, transportConfigurationMapper, agentMapper, transportDao, ticketDao, blobStoreEntryDao, agentDao, landscapeService, securityContentCredentialDao,
            integrationContentClient, cpiIntegrationFlowExternalConfigurationsClient, jsonObjectMapper, cpiIntegrationFlowClient, cpiValueMappingClient,
            cpiScriptCollectionClient, cpiMessageMappingClient, cpiIntegrationObjectDataRuntimeLoader, integrationPackageClient,
            transportConfigurationSimpleService, trackedObjectDao, cpiRuntimeArtifactClient, targetTransportItemHandler,
            cpiIntegrationDocumentClient, integrationPackageCustomTagsClient, customTagsConfigurationClient, requestContextCreationService,
            trackedObjectsComparisonServiceFacade, securityContentObjectsServiceFacade, cpiSecurityContentReferenceService,
            cpiIFlowTransportConfigurationService, transportEntitiesContextFactory, cpiObjectModelFactory, transportProgressTracer,
            cpiImportedArchivesClient, partnerDirectoryParametersServiceFacade, cpiObjectImportExecutionValidator,
            trackedObjectSearchService, iFlowConfigurationProcessor);
        this.cpiFunctionLibrariesClient = cpiFunctionLibrariesClient;
        this.discoverContentApiClient = discoverContentApiClient;
    }

    /**
     * Runs the whole Discover-content transport for one transport process in a single transaction.
     * It fills processedObjectIdsPerTypeMap with one inner map per processed type, keyed by new
     * technical name. It returns without doing anything when the landscape is not binary or when
     * the source side has no configure-only items.
     */
    @Transactional
    public void transport(
        TransportProcess transportProcess,
        Map<TrackedObjectType, Map<String, ObjectTransportContext>> processedObjectIdsPerTypeMap
    ) {
        boolean batchMode = false;
        // The transport carries the landscape, all transport items of both sides and the
        // additional data that chooses between full transport and configuration-only import.
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        // Only binary landscapes are handled here; for any other landscape the method leaves
        // processedObjectIdsPerTypeMap untouched.
        if (!transport.getLandscape().isBinary()) {
            return;
        }

        // Landscape item ids decide which transport items belong to the source side and which to
        // the target side.
        LandscapeItem sourceLandscapeItem = transportProcess.getStartTransportProcessRequest().getSourceLandscapeItem();
        LandscapeItem targetLandscapeItem = transportProcess.getStartTransportProcessRequest().getTargetLandscapeItem();

        // Source items are those on the source landscape item whose tracked object is
        // configure-only content. Every item on the source landscape item must already carry a
        // non-null tracked object, because this filter calls isConfigureOnlyContent on it
        // directly.
        List<TransportItem> sourceTransportItems = transport.getTransportItems().stream()
            .filter(item -> sourceLandscapeItem.getId().equals(item.getLandscapeItemId()))
            .filter(item -> item.getTrackedObject().isConfigureOnlyContent())
            .toList();

        // With no configure-only source items, no grouping, package lookup or progress logging
        // takes place.
        if (sourceTransportItems.isEmpty()) {
            return;
        }

        // A set makes the membership test in the next filter a constant-time check for each target
        // item.
        Set<String> sourceDiscoverTransportIds = sourceTransportItems.stream()
                .map(TransportItem::getId)
                .collect(Collectors.toSet());
        // Target items are tied back to their source items through getSourceTransportItemId, so a
        // target item whose source item was filtered out above is not processed at all.
        List<TransportItem> targetTransportItems = transport.getTransportItems().stream()
            .filter(item -> targetLandscapeItem.getId().equals(item.getLandscapeItemId()))
            .filter(item -> sourceDiscoverTransportIds.contains(item.getSourceTransportItemId()))
            .toList();

        // The Discover package list below is requested with the agent of targetLandscapeItem,
        // while the package lookups and imports use these agents from the start request.
        Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();

        // When the transport only imports iFlow configuration, no packages or artifacts are
        // copied; only processIFlowConfiguration runs for the source items.
        if (!transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {
            // Fetched once per transport and passed to the package pass, which searches it by
            // technical-name prefix; the HashSet drops duplicates as IntegrationPackage equality
            // defines them.
            Set<IntegrationPackage> discoveryIntegrationPackages = new HashSet<>(
                this.discoverContentApiClient.getDiscoveryIntegrationPackages(
                    requestContextCreationService.createRequestContext(targetLandscapeItem.getAgent())
                )
            );
            // Re-reads the non-deleted tracked objects from the database, attaches them to the
            // items and groups the items by type. A missing or deleted object throws
            // ApplicationException, which this method does not catch, so the whole transport
            // stops.
            Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToSourceTransportItems = getTrackedObjectTypeToTransportItems(sourceTransportItems, sourceAgent.getOrganizationId(), "source");

            // Shared across passes: the package pass writes one outcome per source package
            // technical name, and every artifact pass reads it to decide whether an artifact's
            // package can be used.
            Map<String, PackageCopyOutcome> sourcePackageNameToPackageOutcome = new HashMap<>();
            // The package pass must run before the artifact passes because they read
            // sourcePackageNameToPackageOutcome. It passes null as the package pair map, which
            // processSingleCpiObject takes as the signal to skip its package availability check.
            processCpiObjects(
                transportProcess,
                processedObjectIdsPerTypeMap.computeIfAbsent(TrackedObjectType.PACKAGE, key -> new HashMap<>()),
                trackedObjectTypeToSourceTransportItems, targetTransportItems, TrackedObjectType.PACKAGE,
                transport.getLandscape(), null, discoveryIntegrationPackages, sourcePackageNameToPackageOutcome, false
            );
            // Built after the package pass, so the target lookups below already see packages that
            // the pass has just copied. The key is the source package's technical name as returned
            // by the source system.
            Map<String, Pair<IntegrationPackage, IntegrationPackage>> sourcePackageTechnicalNameToTargetPackage = new HashMap<>();
            // A set, so each distinct pair of swcName and package display name causes one pair of
            // package lookups, however many artifacts share that package; only the left value is
            // passed on below.
            Set<Pair<String, String>> sourceTechnicalPackageNameAndDisplayedNameSet = new HashSet<>();
            for (Map.Entry<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems : trackedObjectTypeToSourceTransportItems.entrySet()) {
                TrackedObjectType trackedObjectType = trackedObjectTypeToTransportItems.getKey();
                List<TransportItem> transportItems = trackedObjectTypeToTransportItems.getValue();
                // Packages, Partner Directory or security content objects and TPM objects are left
                // out here, so their swcName never triggers a package lookup.
                if (TrackedObjectType.PACKAGE.equals(trackedObjectType) || TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(trackedObjectType) || TrackedObjectType.isTpmObject(trackedObjectType)) {
                    continue;
                }

                for (TransportItem transportItem : transportItems) {
                    // The swcName serves as the source package technical name of the artifact. The
                    // same value is the key later used to read sourcePackageNameToPackageOutcome
                    // and the package pair map.
                    sourceTechnicalPackageNameAndDisplayedNameSet.add(new ImmutablePair<>(transportItem.getTrackedObject().getSwcName(), transportItem.getTrackedObject().getDeserializedAdditionalData().getPackageDisplayedName()));
                }
            }

            for (Pair<String, String> sourceTechnicalPackageNameAndDisplayedName : sourceTechnicalPackageNameAndDisplayedNameSet) {
                // Both lookups rebuild the landscape-specific package name through
                // createNewTechnicalName, so either side of the pair is null when the package is
                // absent from that system.
                Pair<IntegrationPackage, IntegrationPackage> sourceAndTargetPackage = getSourceAndTargetPackage(sourceAgent, targetAgent, sourceTechnicalPackageNameAndDisplayedName.getLeft(), sourceLandscapeItem, targetLandscapeItem, transport.getLandscape());
                // A pair without a source package is dropped. Artifacts of that package then get
                // the default (null, null) pair and, without an outcome recorded by the package
                // pass, end as COPY_NOT_POSSIBLE.
                if (sourceAndTargetPackage.getLeft() != null) {
                    sourcePackageTechnicalNameToTargetPackage.put(sourceAndTargetPackage.getLeft().getTechnicalName(), sourceAndTargetPackage);
                }
            }

            // The order of this list is the order in which artifact types are processed. Each
            // listed type gets its own inner map in processedObjectIdsPerTypeMap, even when no
            // items of that type exist.
            List<TrackedObjectType> cpiAllowedTrackedObjectTypes = TrackedObjectType.getCpiTypesAllowedForTransportExcludingTpmObjectsAndPackage(true);
            for (TrackedObjectType trackedObjectType : cpiAllowedTrackedObjectTypes) {
                processCpiObjects(
                        transportProcess,
                        processedObjectIdsPerTypeMap.computeIfAbsent(trackedObjectType, key -> new HashMap<>()),
                        trackedObjectTypeToSourceTransportItems, targetTransportItems, trackedObjectType,
                        transport.getLandscape(), sourcePackageTechnicalNameToTargetPackage, discoveryIntegrationPackages,
                        sourcePackageNameToPackageOutcome, false
                );
            }
        } else {
            // Configuration-only transports go through the base-class routine with all selected
            // source and target items; it shares the CPI_IFLOW inner map created here.
            processIFlowConfiguration(
                transportProcess,
                processedObjectIdsPerTypeMap.computeIfAbsent(TrackedObjectType.CPI_IFLOW, key -> new HashMap<>()),
                transport,
                sourceTransportItems,
                targetTransportItems,
                false
            );
        }
    }

    /**
     * Runs one pass for a single tracked object type. It takes that type's source items, builds
     * one shared context and processes each item in list order, then logs the count and elapsed
     * time and syncs the process result. It returns without logging or syncing when the type has
     * no items.
     */
    protected void processCpiObjects(
        TransportProcess transportProcess,
        Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap,
        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToSourceTransportItems,
        List<TransportItem> targetTransportItems,
        TrackedObjectType trackedObjectType, Landscape landscape,
        Map<String, Pair<IntegrationPackage, IntegrationPackage>> sourcePackageTechnicalNameToTargetPackage,
        Set<IntegrationPackage> discoveryIntegrationPackages,
        Map<String, PackageCopyOutcome> sourcePackageNameToPackageOutcome,
        boolean batchMode
    ) {
        // Start time for the elapsed milliseconds reported in the completion message.
        long methodProcessingStartTime = System.currentTimeMillis();

        // get returns null for a type the grouping did not produce; CollectionUtils.isEmpty treats
        // null and an empty list alike.
        List<TransportItem> sourceTransportItems = trackedObjectTypeToSourceTransportItems.get(trackedObjectType);
        if (CollectionUtils.isEmpty(sourceTransportItems)) {
            return;
        }

        transportProcess.logProgress(String.format("Processing transport of %d %s objects", sourceTransportItems.size(), trackedObjectType.getTitle()));

        StartTransportProcessRequest request = transportProcess.getStartTransportProcessRequest();
        // The record itself is immutable, but it carries the caller's mutable maps. Outcomes and
        // processed objects written for one item are therefore visible to later items and later
        // passes. transportItemsMap is rebuilt for each pass from all items of the transport,
        // keyed by id.
        CpiObjectsProcessingContext context = new CpiObjectsProcessingContext(
            transportProcess,
            alreadyProcessedCpiObjectsMap,
            targetTransportItems,
            trackedObjectType,
            landscape,
            sourcePackageTechnicalNameToTargetPackage,
            discoveryIntegrationPackages,
            sourcePackageNameToPackageOutcome,
            batchMode,
            request.getSourceAgent(),
            request.getTargetAgent(),
            request.getSourceLandscapeItem(),
            request.getTargetLandscapeItem(),
            request.getTransport(),
            Utils.buildIdToObjectMap(request.getTransport().getTransportItems(), AbstractEntity::getId),
            sourceTransportItems
        );

        // Items are handled one after another in list order. processSingleCpiObject catches
        // Exception itself, so an item that fails in this way does not end the loop.
        for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < sourceTransportItems.size(); indexOfTransportItemInTheList++) {
            processSingleCpiObject(context, indexOfTransportItemInTheList);
        }

        transportProcess.logProgress(String.format(
            "Transport process for %d %s objects is completed in %d ms",
            sourceTransportItems.size(), trackedObjectType.getTitle(), System.currentTimeMillis() - methodProcessingStartTime
        ));
        // Pushes the accumulated per-item results to the transport process once the whole type is
        // done; each item also syncs once during its own processing.
        transportProcess.syncResult();
    }

    /**
     * Per-pass bundle of the caller's arguments plus values read once from the start request, so
     * the per-item method needs only this record and an index.
     */
    private record CpiObjectsProcessingContext(
        TransportProcess transportProcess,
        Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap,
        List<TransportItem> targetTransportItems,
        TrackedObjectType trackedObjectType,
        Landscape landscape,
        Map<String, Pair<IntegrationPackage, IntegrationPackage>> sourcePackageTechnicalNameToTargetPackage,
        Set<IntegrationPackage> discoveryIntegrationPackages,
        Map<String, PackageCopyOutcome> sourcePackageNameToPackageOutcome,
        boolean batchMode,
        Agent sourceAgent,
        Agent targetAgent,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        Transport transport,
        Map<String, TransportItem> transportItemsMap,
        List<TransportItem> sourceTransportItems
    ) {}

    /**
     * Transports one source item. It finds the matching target item and result context, derives
     * the new technical and displayed names, and skips the item when its package cannot be used.
     * It then asks the validator whether the import may start and dispatches by type. In every
     * case the finally block stores the result and traces progress.
     */
    private void processSingleCpiObject(CpiObjectsProcessingContext context, int indexOfTransportItemInTheList) {
        TransportProcess transportProcess = context.transportProcess();
        TrackedObjectType trackedObjectType = context.trackedObjectType();
        Landscape landscape = context.landscape();
        Map<String, Pair<IntegrationPackage, IntegrationPackage>> sourcePackageTechnicalNameToTargetPackage = context.sourcePackageTechnicalNameToTargetPackage();
        Map<String, PackageCopyOutcome> sourcePackageNameToPackageOutcome = context.sourcePackageNameToPackageOutcome();
        LandscapeItem targetLandscapeItem = context.targetLandscapeItem();
        List<TransportItem> sourceTransportItems = context.sourceTransportItems();
        List<TransportItem> targetTransportItems = context.targetTransportItems();
        Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap = context.alreadyProcessedCpiObjectsMap();

        long iterationStartTime = System.currentTimeMillis();
        // The index also drives the "n/m" progress text, which counts from 1: index 0 of 5 items
        // is logged as 1/5.
        TransportItem sourceTransportItem = sourceTransportItems.get(indexOfTransportItemInTheList);
        ObjectTransportContext objectTransportContext = null;
        String newCpiObjectId = null;
        try {
            TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
            // One target item is expected per source item. With none, orElseThrow raises
            // NoSuchElementException before objectTransportContext is set, so the catch below can
            // only log the error and no result status is written.
            TransportItem targetTransportItem = targetTransportItems.stream()
                .filter(transportItem -> transportItem.getSourceTransportItemId().equals(sourceTransportItem.getId()))
                .findFirst()
                .orElseThrow();

            // Assigned before any later step can fail, so every later failure is recorded on this
            // context as SKIPPED.
            objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());

            // Names are derived from the source object's name and displayed name for the target
            // landscape item and type. The technical name becomes the key under which the result
            // is stored in alreadyProcessedCpiObjectsMap.
            TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName = CpiTransportConfigurationUtils.getNewTechnicalNameAndNewDisplayedName(
                sourceTrackedObject.getName(), sourceTrackedObject.getDisplayedName(), targetLandscapeItem, trackedObjectType,
                sourceTrackedObject.isConfigureOnlyContent(), landscape
            );
            newCpiObjectId = newTechnicalNameAndNewDisplayedName.getTechnicalName();
            String newCpiObjectName = newTechnicalNameAndNewDisplayedName.getDisplayedName();
            transportProcess.logProgress(String.format("%d/%d: processing %s %s (%s) mapped from %s (%s)", indexOfTransportItemInTheList + 1,
                sourceTransportItems.size(), trackedObjectType.getTitle(), newCpiObjectId, newCpiObjectName, sourceTrackedObject.getName(),
                sourceTrackedObject.getDisplayedName()));
            // Synced right after the progress message, so the message is visible before validation
            // and import begin.
            transportProcess.syncResult();
            // Null in the package pass, where no pair map is given. Otherwise it is the pair for
            // the artifact's source package, or a (null, null) pair when that package was not
            // resolved.
            Pair<IntegrationPackage, IntegrationPackage> sourcePackageAndTargetPackage = sourcePackageTechnicalNameToTargetPackage != null
                ? sourcePackageTechnicalNameToTargetPackage.getOrDefault(sourceTrackedObject.getSwcName(), new ImmutablePair<>(null, null)) : null;

            PackageCopyOutcome packageOutcome = null;
            // Package availability is checked only in artifact passes; in the package pass
            // packageOutcome stays null.
            if (sourcePackageTechnicalNameToTargetPackage != null) {
                PackageCopyOutcome recordedOutcome = sourcePackageNameToPackageOutcome.get(sourceTrackedObject.getSwcName());
                // An outcome recorded by the package pass wins. Without one, a target package
                // found earlier counts as ALREADY_EXISTED and a missing one as COPY_NOT_POSSIBLE.
                // Example: package P was not part of this transport but exists on the target, so
                // its artifacts proceed as ALREADY_EXISTED; if P were also missing on the target,
                // they would be skipped.
                packageOutcome = recordedOutcome != null
                    ? recordedOutcome
                    : (sourcePackageAndTargetPackage != null && sourcePackageAndTargetPackage.getRight() != null
                        ? PackageCopyOutcome.ALREADY_EXISTED
                        : PackageCopyOutcome.COPY_NOT_POSSIBLE);

                if (packageOutcome == PackageCopyOutcome.COPY_NOT_POSSIBLE) {
                    // The reason text separates a package whose copy failed in this run from one
                    // that was never transported and is absent on the target.
                    String skipReason = recordedOutcome == PackageCopyOutcome.COPY_NOT_POSSIBLE
                        ? "could not be copied from Discover content to the target system. See the package transport item for the exact content mismatch that prevented the copy."
                        : "is not present on the target system and was not part of this transport.";
                    log.warn(
                        "Skipping {} {} (source {}): package {} {}",
                        trackedObjectType.getTitle(), newCpiObjectId, sourceTrackedObject.getName(), sourceTrackedObject.getSwcName(), skipReason
                    );
                    // A skipped artifact still reaches the finally block, so it is stored in
                    // alreadyProcessedCpiObjectsMap and traced like any other item.
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setErrorMessage(String.format(
                        "%s %s (source %s) was skipped because its package %s %s",
                        trackedObjectType.getTitle(), newCpiObjectId, sourceTrackedObject.getName(), sourceTrackedObject.getSwcName(), skipReason
                    ));
                    return;
                }
            }

            // Null when the process holds no iFlow configuration id for this source object; the
            // validator receives the value as it is.
            String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization = transportProcess.getTrackedObjectIFlowIdToIFlowConfigurationId().get(sourceTrackedObject.getId());
            // The validator decides from the target state and the results so far whether this
            // object may be imported. When it returns false, nothing is dispatched and the item
            // goes straight to the finally block.
            boolean possibleToStartImport = cpiObjectImportExecutionValidator.validateIfItIsPossibleToPerformImport(
                objectTransportContext,
                context.targetAgent(),
                newCpiObjectId,
                trackedObjectType,
                context.transport(),
                targetLandscapeItem,
                sourceTransportItem,
                targetTransportItem,
                context.transportItemsMap(),
                sourcePackageAndTargetPackage,
                iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
                alreadyProcessedCpiObjectsMap,
                true
            );
            if (possibleToStartImport) {
                dispatchTransport(context, sourcePackageAndTargetPackage, sourceTransportItem, targetTransportItem, newCpiObjectId, newCpiObjectName, objectTransportContext, packageOutcome);
                // In this class only transportCpiIFlow sets the deployment flag, which is where
                // this extra iFlow progress line comes from.
                if (objectTransportContext.isDeploymentTriggered()) {
                    transportProcess.logProgress(String.format("%d/%d: triggered deployment of %s %s (%s), version %s",
                        indexOfTransportItemInTheList + 1, sourceTransportItems.size(), trackedObjectType.getTitle(), newCpiObjectId,
                        newCpiObjectName, sourceTrackedObject.getVersion()));
                }
            }
        } catch (Exception ex) {
            log.error("Transport error: ", ex);
            if (objectTransportContext != null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
            }
            return;
        } finally {
            // Results with status HANDLED_BY_ANOTHER_TRANSPORT are not stored. All other results,
            // skipped ones included, are stored under the new technical name and can replace an
            // earlier entry with the same name.
            if (objectTransportContext != null && !TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT.equals(objectTransportContext.getStatus())) {
                // put into map of the transport process
                alreadyProcessedCpiObjectsMap.put(newCpiObjectId, objectTransportContext);
            }

            // Called for every item, even when objectTransportContext is still null because no
            // target item was found.
            transportProgressTracer.traceTransportProgressForItem(
                transportProcess,
                objectTransportContext,
                indexOfTransportItemInTheList + 1,
                sourceTransportItems.size(),
                iterationStartTime
            );
        }
    }

    /**
     * Chooses the transport routine from the pass's object type. Package-based artifact cases read
     * the package pair directly, which is never null in artifact passes: at worst it is (null,
     * null), which the callee's null checks reject. An unlisted type throws ApplicationException,
     * which processSingleCpiObject records as SKIPPED.
     */
    private void dispatchTransport(
        CpiObjectsProcessingContext context,
        Pair<IntegrationPackage, IntegrationPackage> sourcePackageAndTargetPackage,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem,
        String newCpiObjectId,
        String newCpiObjectName,
        ObjectTransportContext objectTransportContext,
        PackageCopyOutcome packageOutcome
    ) {
        Agent sourceAgent = context.sourceAgent();
        Agent targetAgent = context.targetAgent();
        Landscape landscape = context.landscape();
        LandscapeItem sourceLandscapeItem = context.sourceLandscapeItem();
        LandscapeItem targetLandscapeItem = context.targetLandscapeItem();

        switch (context.trackedObjectType()) {
            // The package routine does not take the package pair; it resolves both packages itself
            // and records the outcome that later passes read.
            case PACKAGE:
                transportPackage(sourceAgent, targetAgent, targetTransportItem, newCpiObjectId, newCpiObjectName, objectTransportContext, context.discoveryIntegrationPackages(), context.sourcePackageNameToPackageOutcome(), context.batchMode());
                break;
            case CPI_IFLOW:
                // The iFlow routine also receives source landscape data and the transport process,
                // which it needs to apply the iFlow transport configuration.
                transportCpiIFlow(sourceAgent, targetAgent, sourcePackageAndTargetPackage.getLeft(), sourcePackageAndTargetPackage.getRight(), landscape, sourceLandscapeItem, targetLandscapeItem, sourceTransportItem, targetTransportItem, newCpiObjectId, objectTransportContext, context.transportProcess(), packageOutcome, context.batchMode());
                break;
            case VALUE_MAPPING:
                transportValueMapping(targetAgent, sourcePackageAndTargetPackage.getLeft(), sourcePackageAndTargetPackage.getRight(), targetLandscapeItem, targetTransportItem, newCpiObjectId, objectTransportContext, packageOutcome);
                break;
            case SCRIPT_COLLECTION:
                transportScriptCollection(targetAgent, sourcePackageAndTargetPackage.getLeft(), sourcePackageAndTargetPackage.getRight(), targetLandscapeItem, targetTransportItem, newCpiObjectId, objectTransportContext, packageOutcome);
                break;
            case CPI_MESSAGE_MAPPING:
                transportCpiMessageMapping(targetAgent, sourcePackageAndTargetPackage.getLeft(), sourcePackageAndTargetPackage.getRight(), targetLandscapeItem, targetTransportItem, newCpiObjectId, objectTransportContext, packageOutcome);
                break;
            case CPI_FUNCTION_LIBRARIES:
                transportFunctionLibraries(targetAgent, sourcePackageAndTargetPackage.getLeft(), sourcePackageAndTargetPackage.getRight(), targetLandscapeItem, targetTransportItem, newCpiObjectId, objectTransportContext, packageOutcome);
                break;
            case CPI_IMPORTED_ARCHIVES:
                transportImportedArchives(targetAgent, sourcePackageAndTargetPackage.getLeft(), sourcePackageAndTargetPackage.getRight(), targetLandscapeItem, targetTransportItem, newCpiObjectId, objectTransportContext, packageOutcome);
                break;
            // Binary and string parameters go through base-class routines that take the transport
            // process and landscape instead of a package pair.
            case BINARY_PARAMETER:
                transportBinaryParameter(context.transportProcess(), sourceAgent, targetAgent, targetTransportItem, newCpiObjectId, objectTransportContext, landscape, context.batchMode());
                break;
            case STRING_PARAMETER:
                transportStringParameter(context.transportProcess(), sourceAgent, targetAgent, targetTransportItem, newCpiObjectId, objectTransportContext, landscape, context.batchMode());
                break;
            // The three security content types share one routine, which receives the actual type
            // to tell them apart.
            case USER_CREDENTIALS:
            case OAUTH2_CLIENT_CREDENTIALS:
            case SECURE_PARAMETER:
                transportSecurityContentObject(context.trackedObjectType(), targetAgent, targetTransportItem, newCpiObjectId, objectTransportContext, context.batchMode());
                break;
            default:
                throw new ApplicationException("Unexpected object type: " + context.trackedObjectType());
        }
    }

    /**
     * Makes the package available on the target system under the new technical name. An existing
     * package is reused; otherwise the Discover content package whose technical name prefixes the
     * new name is copied, with the rest of the name as suffix. Each path records a
     * PackageCopyOutcome for the source package name, and any failure ends as COPY_NOT_POSSIBLE
     * with the error on objectTransportContext.
     */
    protected void transportPackage(
            Agent sourceAgent,
            Agent targetAgent,
            TransportItem targetTransportItem,
            String newPackageTechnicalName,
            String newPackageDisplayedName,
            ObjectTransportContext objectTransportContext,
            Set<IntegrationPackage> discoveryIntegrationPackages,
            Map<String, PackageCopyOutcome> sourcePackageNameToPackageOutcome,
            boolean batchMode
    ) {
        try {
            // The source package name comes from the tracked object on the context, and it is also
            // the key under which the outcome is recorded.
            TrackedObject sourcePackage = objectTransportContext.getSourceTrackedObject();
            String packageTechnicalName = sourcePackage.getName();

            RequestContext sourceRequestContext = requestContextCreationService.createRequestContext(sourceAgent);
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            // The source package must still exist on the source system; a missing one stops the
            // routine here.
            IntegrationPackage sourceIntegrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(sourceRequestContext, packageTechnicalName, false);
            Assert.notNull(sourceIntegrationPackage, "Unexpected state: source package not found!");

            IntegrationPackage targetIntegrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(targetRequestContext, newPackageTechnicalName, false);
            CreateOrUpdatePackageRequest createOrUpdatePackageRequest = new CreateOrUpdatePackageRequest();
            createOrUpdatePackageRequest.setTechnicalName(newPackageTechnicalName);
            createOrUpdatePackageRequest.setDisplayName(newPackageDisplayedName);
            createOrUpdatePackageRequest.setShortDescription(sourceIntegrationPackage.getShortDescription());
            createOrUpdatePackageRequest.setVendor(sourceIntegrationPackage.getVendor());
            createOrUpdatePackageRequest.setVersion(sourceIntegrationPackage.getVersion());

            enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload(createOrUpdatePackageRequest, sourcePackage, batchMode);

            // A package already on the target is reused as it is, and its new technical name is
            // saved through saveTargetObjectIdThatWillBeUsedDuringRollingBack.
            if (targetIntegrationPackage != null) {
                // package was existed on the target system
                sourcePackageNameToPackageOutcome.put(packageTechnicalName, PackageCopyOutcome.ALREADY_EXISTED);

                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, newPackageTechnicalName, TrackedObjectType.PACKAGE, batchMode);
            } else {
                // Searches the Discover list fetched once in transport(); null means no Discover
                // package fits the new name.
                String foundDiscoverPackageName = CpiTransportConfigurationUtils.findMatchingDiscoverPackageTechnicalName(
                    discoveryIntegrationPackages, newPackageTechnicalName
                );
                if (foundDiscoverPackageName == null) {
                    // Thrown inside the try block, so the generic catch records COPY_NOT_POSSIBLE
                    // and passes the message to the context.
                    throw new ApplicationException(String.format(
                        "Cannot copy package %s from Discover content: no Discover content package was found whose technical name is a prefix of the target package name %s",
                        packageTechnicalName, newPackageTechnicalName
                    ));
                }

                IntegrationPackage targetDiscoverIntegrationPackage = discoverContentApiClient.findIntegrationPackageByTechnicalName(targetRequestContext, foundDiscoverPackageName);

                // The validator checks the Discover package against the source package before
                // anything is copied. On false, the outcome is recorded and the method returns
                // without touching the target item.
                boolean possibleToCopyPackage = cpiObjectImportExecutionValidator.validateIfItIsPossibleToCopyPackage(
                    objectTransportContext,
                    targetDiscoverIntegrationPackage,
                    sourceAgent,
                    targetAgent,
                    sourcePackage,
                    batchMode
                );

                if (!possibleToCopyPackage) {
                    sourcePackageNameToPackageOutcome.put(packageTechnicalName, PackageCopyOutcome.COPY_NOT_POSSIBLE);
                    return;
                }

                // The suffix stays null when the names match exactly. Otherwise the Discover name
                // plus one following character is cut off: a Discover name "Base" and a new name
                // "Base_Test" give the suffix "Test".
                String suffix = null;
                if (!foundDiscoverPackageName.equals(newPackageTechnicalName)) {
                    suffix = newPackageTechnicalName.substring(foundDiscoverPackageName.length() + 1);
                }

                // The copy is addressed by the Discover package's external id rather than its
                // technical name.
                discoverContentApiClient.copyPackage(targetRequestContext, targetDiscoverIntegrationPackage.getExternalId(), suffix);
                sourcePackageNameToPackageOutcome.put(packageTechnicalName, PackageCopyOutcome.COPIED_VIA_DISCOVER);
            }

            // Re-read in both branches, so the target item gets the package's current modification
            // date and technical name; a package still missing after a copy is reported as an
            // error.
            targetIntegrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(targetRequestContext, newPackageTechnicalName, false);
            if (targetIntegrationPackage == null) {
                // unexpected
                throw new ApplicationException(String.format("Cannot create package %s", newPackageTechnicalName));
            }

            // Moves the target item to SYNCHRONIZATION_REQUIRED and the context to
            // OBJECT_CREATED_ON_THE_TARGET_SYSTEM. The statement after it then marks the
            // transported object to synchronize the entire package.
            updateTargetTransportItemAndContextAfterImport(
                targetTransportItem,
                objectTransportContext,
                targetIntegrationPackage.getModificationDate(),
                targetIntegrationPackage.getTechnicalName(),
                targetIntegrationPackage,
                newPackageTechnicalName,
                TrackedObjectType.PACKAGE
            );

            ((TransportedCpiObject) objectTransportContext.getTransportedObject()).setSynchronizeEntirePackage(true);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            // Any failure, even after ALREADY_EXISTED or COPIED_VIA_DISCOVER was recorded,
            // overwrites the outcome with COPY_NOT_POSSIBLE, so all artifacts of this package are
            // skipped in later passes.
            sourcePackageNameToPackageOutcome.put(objectTransportContext.getSourceTrackedObject().getName(), PackageCopyOutcome.COPY_NOT_POSSIBLE);
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handlePackageException(cpiEntityIsLockedException, objectTransportContext, newPackageTechnicalName);
        } catch (Exception ex) {
            // As with the lock case, every other exception downgrades the recorded outcome before
            // the default handler writes the error to the context.
            sourcePackageNameToPackageOutcome.put(objectTransportContext.getSourceTrackedObject().getName(), PackageCopyOutcome.COPY_NOT_POSSIBLE);
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Completes an iFlow that is expected to be in the target package already. It checks that the
     * iFlow exists there unless the status says it already exists on the target, applies the
     * stored or current iFlow transport configuration, deploys when needed, and updates the target
     * item and result.
     */
    protected void transportCpiIFlow(
        Agent sourceAgent,
        Agent targetAgent,
        IntegrationPackage sourcePackage,
        IntegrationPackage targetPackage,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem,
        String newIFlowId,
        ObjectTransportContext objectTransportContext,
        TransportProcess transportProcess,
        PackageCopyOutcome packageOutcome,
        boolean batchMode
    ) {
        try {
            // A null target package means the package was neither found on the target nor copied;
            // the check fails here and the error reaches the default handler.
            Assert.notNull(sourcePackage, "Unexpected state: source package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject sourceIFlow = objectTransportContext.getSourceTrackedObject();
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
            CpiIntegrationObjectData createdIFlow = null;

            // Fetches the stored or current transport configuration of the iFlow configuration
            // data type for this source item and the two landscape items.
            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                sourceIFlow, sourceLandscapeItem, targetLandscapeItem, sourceTransportItem,
                TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA
            );

            // When the context already reports the object on the target, no lookup is made and
            // createdIFlow stays null; that null is passed to deployment and to the final update.
            if (!TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM.equals(objectTransportContext.getStatus())) {
                CpiIntegrationObjectData newIflowData = getArtifactData(targetAgent, targetPackage, newIFlowId, TrackedObjectType.CPI_IFLOW);
                if (newIflowData == null) {
                    // packageOutcome is never null here, because artifact passes resolve it before
                    // dispatching; its description explains why the iFlow was expected.
                    throw new ApplicationException(String.format(
                        "Integration flow %s was expected in the target package %s because the package was %s, but it could not be found on the target system.",
                        newIFlowId, targetPackage.getTechnicalName(), packageOutcome.getDescription()
                    ));
                }
                createdIFlow = newIflowData;
            }

            // Applied before deployment; its boolean result is handed to both
            // deployIFlowIfNecessary and the final update.
            boolean iFlowConfigurationApplied = applyIFlowConfiguration(
                currentTransportConfiguration, sourceAgent, targetAgent, landscape, sourceLandscapeItem,
                targetLandscapeItem, sourceTransportItem, targetTransportItem, newIFlowId, sourceIFlow,
                targetRequestContext, transportProcess, batchMode
            );

            boolean deploymentTriggered = deployIFlowIfNecessary(
                targetPackage, targetLandscapeItem, targetTransportItem, targetRequestContext,
                createdIFlow, iFlowConfigurationApplied
            );
            // processSingleCpiObject reads this flag to log the deployment progress line.
            objectTransportContext.setDeploymentTriggered(deploymentTriggered);

            updateTargetTransportItemAndTransportTrackedObjectsResultItem(
                targetPackage, targetTransportItem, newIFlowId, objectTransportContext, createdIFlow, iFlowConfigurationApplied
            );
        } catch (CpiEntityIsLockedException cpiEntityScopedLockException) {
            // A lock on the target package or iFlow is reported with both names by the dedicated
            // handler; other failures go to the default handler.
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(cpiEntityScopedLockException, objectTransportContext,
                targetPackage.getTechnicalName(), newIFlowId);

        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }

    }

    /**
     * Value mappings are deployed with the target package's external id and the artifact's
     * external id only.
     */
    protected void transportValueMapping(
        Agent targetAgent,
        IntegrationPackage sourcePackage,
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        String newValueMappingId,
        ObjectTransportContext objectTransportContext,
        PackageCopyOutcome packageOutcome
    ) {
        transportArtifactCopiedWithPackage(
            targetAgent, sourcePackage, targetPackage, targetLandscapeItem, targetTransportItem, newValueMappingId,
            objectTransportContext, packageOutcome, TrackedObjectType.VALUE_MAPPING, "Value mapping",
            (targetRequestContext, newArtifactData) -> cpiValueMappingClient.deployValueMapping(
                targetRequestContext, targetPackage.getExternalId(), newArtifactData.getExternalId()
            )
        );
    }

    /**
     * Script collections are deployed with the artifact's technical name in addition to the two
     * external ids.
     */
    protected void transportScriptCollection(
        Agent targetAgent,
        IntegrationPackage sourcePackage,
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        String newScriptCollectionId,
        ObjectTransportContext objectTransportContext,
        PackageCopyOutcome packageOutcome
    ) {
        transportArtifactCopiedWithPackage(
            targetAgent, sourcePackage, targetPackage, targetLandscapeItem, targetTransportItem, newScriptCollectionId,
            objectTransportContext, packageOutcome, TrackedObjectType.SCRIPT_COLLECTION, "Script collection",
            (targetRequestContext, newArtifactData) -> cpiScriptCollectionClient.deployScriptCollection(
                targetRequestContext, targetPackage.getExternalId(), newArtifactData.getExternalId(), newArtifactData.getTechnicalName()
            )
        );
    }

    /**
     * Function libraries are deployed like script collections, with both external ids and the
     * technical name, through this class's own client.
     */
    protected void transportFunctionLibraries(
            Agent targetAgent,
            IntegrationPackage sourcePackage,
            IntegrationPackage targetPackage,
            LandscapeItem targetLandscapeItem,
            TransportItem targetTransportItem,
            String newFunctionLibrariesId,
            ObjectTransportContext objectTransportContext,
            PackageCopyOutcome packageOutcome
    ) {
        transportArtifactCopiedWithPackage(
                targetAgent, sourcePackage, targetPackage, targetLandscapeItem, targetTransportItem, newFunctionLibrariesId,
                objectTransportContext, packageOutcome, TrackedObjectType.CPI_FUNCTION_LIBRARIES, "Function libraries",
                (targetRequestContext, newArtifactData) -> cpiFunctionLibrariesClient.deployFunctionLibraries(
                        targetRequestContext, targetPackage.getExternalId(), newArtifactData.getExternalId(), newArtifactData.getTechnicalName()
                )
        );
    }

    /**
     * Imported archives are deployed with both external ids and the technical name.
     */
    protected void transportImportedArchives(
            Agent targetAgent,
            IntegrationPackage sourcePackage,
            IntegrationPackage targetPackage,
            LandscapeItem targetLandscapeItem,
            TransportItem targetTransportItem,
            String newImportedArchivesId,
            ObjectTransportContext objectTransportContext,
            PackageCopyOutcome packageOutcome
    ) {
        transportArtifactCopiedWithPackage(
                targetAgent, sourcePackage, targetPackage, targetLandscapeItem, targetTransportItem, newImportedArchivesId,
                objectTransportContext, packageOutcome, TrackedObjectType.CPI_IMPORTED_ARCHIVES, "Imported archives",
                (targetRequestContext, newArtifactData) -> cpiImportedArchivesClient.deployImportedArchives(
                        targetRequestContext, targetPackage.getExternalId(), newArtifactData.getExternalId(), newArtifactData.getTechnicalName()
                )
        );
    }

    /**
     * Message mappings, like value mappings, need only the two external ids to deploy.
     */
    protected void transportCpiMessageMapping(
        Agent targetAgent,
        IntegrationPackage sourcePackage,
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        String newCpiMessageMappingId,
        ObjectTransportContext objectTransportContext,
        PackageCopyOutcome packageOutcome
    ) {
        transportArtifactCopiedWithPackage(
            targetAgent, sourcePackage, targetPackage, targetLandscapeItem, targetTransportItem, newCpiMessageMappingId,
            objectTransportContext, packageOutcome, TrackedObjectType.CPI_MESSAGE_MAPPING, "CPI message mapping",
            (targetRequestContext, newArtifactData) -> cpiMessageMappingClient.deployMessageMapping(
                targetRequestContext, targetPackage.getExternalId(), newArtifactData.getExternalId()
            )
        );
    }

    /**
     * Common implementation of the "transport an integration artifact that was copied with the package" flow used by value
     * mapping, script collection, function libraries, imported archives and CPI message mapping: check the artifact exists
     * on the target system, fail if the package copy did not carry it over, deploy it when configured, and
     * update the transport item. The deploy action depends on the artifact type, hence the BiConsumer with the target
     * request context and the found artifact data.
     */
    private void transportArtifactCopiedWithPackage(
            Agent targetAgent,
            IntegrationPackage sourcePackage,
            IntegrationPackage targetPackage,
            LandscapeItem targetLandscapeItem,
            TransportItem targetTransportItem,
            String newArtifactId,
            ObjectTransportContext objectTransportContext,
            PackageCopyOutcome packageOutcome,
            TrackedObjectType objectType,
            String artifactLabel,
            BiConsumer<RequestContext, CpiIntegrationObjectData> deployAction
    ) {
        // Both package checks throw inside the try block, so a missing package is reported on the
        // context by the default handler.
        try {
            Assert.notNull(sourcePackage, "Unexpected state: source package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            // Artifacts are not created here; they must already be in the target package, either
            // brought there by the package copy or present from before.
            CpiIntegrationObjectData newArtifactData = getArtifactData(targetAgent, targetPackage, newArtifactId, objectType);
            if (newArtifactData == null) {
                throw new ApplicationException(String.format(
                    "%s %s was expected in the target package %s because the package was %s, but it could not be found on the target system.",
                    artifactLabel, newArtifactId, targetPackage.getTechnicalName(), packageOutcome.getDescription()
                ));
            }

            // Deployment is switched per target landscape item; without the flag, the artifact is
            // only recorded for synchronization.
            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
                deployAction.accept(targetRequestContext, newArtifactData);
            }

            // Runs only after a successful deploy, so a failed deploy leaves the target item
            // unchanged and only the context records the error.
            updateTargetTransportItemAndContextAfterImport(
                targetTransportItem, objectTransportContext, newArtifactData.getModificationDate(),
                newArtifactData.getTechnicalName(), targetPackage, newArtifactId, objectType
            );
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            // Reports a lock with the target package name and the artifact id.
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(cpiEntityIsLockedException, objectTransportContext,
                targetPackage.getTechnicalName(), newArtifactId);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Marks a target item as imported: it sets SYNCHRONIZATION_REQUIRED with the object's
     * modification date and name, persists the item, and points the context at the item and at the
     * new artifact inside the target package.
     */
    private void updateTargetTransportItemAndContextAfterImport(
            TransportItem targetTransportItem,
            ObjectTransportContext objectTransportContext,
            Date objectModificationDate,
            String objectName,
            IntegrationPackage targetPackage,
            String newArtifactId,
            TrackedObjectType objectType
    ) {
        targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
        targetTransportItem.setObjectModificationDate(objectModificationDate);
        targetTransportItem.setObjectName(objectName);
        // Persisted before the context changes. If this update throws, the context keeps its
        // previous status and the caller's handler records the failure.
        transportDao.updateTransportItem(targetTransportItem);
        objectTransportContext.setTransportItemId(targetTransportItem.getId());
        objectTransportContext.setTransportedObject(new TransportedCpiObject(
            newArtifactId, targetPackage.getTechnicalName(), objectType
        ));
        // This status is what processSingleCpiObject stores in alreadyProcessedCpiObjectsMap for a
        // successful import.
        objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
    }

    /**
     * Looks up one package on both systems. The same source technical name is renamed once for the
     * source landscape item and once for the target one. The flag true matches the configure-only
     * items selected in transport(), and either element of the pair is null when that system has
     * no such package.
     */
    Pair<IntegrationPackage, IntegrationPackage> getSourceAndTargetPackage(
        Agent sourceAgent,
        Agent targetAgent,
        String sourcePackageTechnicalName,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        Landscape landscape
    ) {
        RequestContext sourceRequestContext = requestContextCreationService.createRequestContext(sourceAgent);
        IntegrationPackage sourceIntegrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
            sourceRequestContext,
            CpiTransportConfigurationUtils.createNewTechnicalName(
                sourcePackageTechnicalName,
                sourceLandscapeItem,
                TrackedObjectType.PACKAGE,
                true,
                landscape
            ),
            false
        );

        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        IntegrationPackage targetIntegrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
            targetRequestContext,
            CpiTransportConfigurationUtils.createNewTechnicalName(
                sourcePackageTechnicalName,
                targetLandscapeItem,
                TrackedObjectType.PACKAGE,
                true,
                landscape
            ),
            false
        );

        return new ImmutablePair<>(sourceIntegrationPackage, targetIntegrationPackage);
    }

    /**
     * Resolves each item's tracked object with a single database search for the organization's
     * non-deleted objects. It replaces each item's object with the fresh copy and groups the items
     * by object type, keeping input order within each type. The source argument appears only in
     * log and error messages.
     */
    Map<TrackedObjectType, List<TransportItem>> getTrackedObjectTypeToTransportItems(
        List<TransportItem> transportItems,
        String organizationId,
        String source
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(Utils.getValuesList(transportItems, TransportItem::getTrackedObjectId));
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
        Map<String, TrackedObject> trackedObjectMap = Utils.buildIdToObjectMap(trackedObjects, TrackedObject::getId);
        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems = new HashMap<>();
        for (TransportItem transportItem : transportItems) {
            TrackedObject trackedObject = trackedObjectMap.get(transportItem.getTrackedObjectId());
            // Deleted objects are excluded by the search, so this branch names the deleted object
            // when the object already attached to the item says it is deleted; any other miss gets
            // the generic message. In both cases the whole grouping fails at the first bad item.
            if (trackedObject == null && transportItem.getTrackedObject() != null && transportItem.getTrackedObject().isDeleted()) {
                log.error(String.format("Unexpected state: %s tracked object with name %s was deleted!", source, transportItem.getTrackedObject().getName()));
                throw new ApplicationException(String.format("Unexpected state: %s tracked object with name %s was deleted!", source, transportItem.getTrackedObject().getName()));
            }
            if (trackedObject == null) {
                log.error("Unexpected state: {} tracked object wasn't found!", source);
                throw new ApplicationException(String.format("Unexpected state: %s tracked object wasn't found!", source));
            }
            // The item is changed in place, so any caller holding the same TransportItem objects,
            // such as the transport's item list, sees the refreshed tracked object.
            transportItem.setTrackedObject(trackedObject);
            List<TransportItem> transportItemsByObjectType = trackedObjectTypeToTransportItems.computeIfAbsent(trackedObject.getObjectType(), k -> new ArrayList<>());
            transportItemsByObjectType.add(transportItem);
        }
        return trackedObjectTypeToTransportItems;
    }


}
