/*
 * Transports integration content for one transport process from the "prev" landscape item to the
 * target landscape item. The content covers packages, iFlows, value mappings, script collections,
 * message mappings, function libraries, imported archives, string and binary parameters, and
 * security content. transport() splits the transport items by landscape item and reloads their
 * tracked objects. It processes packages first, then resolves prev/target package pairs, then runs
 * every other allowed type through processCpiObjects. That loop validates each prev item and
 * dispatches it to a per-type method, which creates or updates the artifact on the target system
 * and may deploy it. Results go to the shared ObjectTransportContext of each target item and to
 * the per-type processed-objects map the caller passes in. getIFlowBpmnPayload separately returns
 * the old or new iFlow model bytes for one target transport item.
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
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.client.IntegrationPackageCustomTagsClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateFunctionLibrariesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateImportedArchivesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateMessageMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateScriptCollectionRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateValueMappingRequest;
import com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.facade.SecurityContentObjectsServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiFunctionLibrariesModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiImportedArchivesModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiMessageMappingModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.ReferenceResourcesReplacementInfo;
import com.garravan.irt.common.model.cpiobjectmodel.ScriptCollectionModel;
import com.garravan.irt.common.model.cpiobjectmodel.ValueMappingModel;
import com.garravan.irt.common.model.ctt.TechnicalNameAndDisplayedName;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.common.progress.ProgressLogger;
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
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.exception.CpiEntityIsLockedExceptionHandler;
import com.garravan.irt.devops.transport.exception.DefaultExceptionHandler;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiIFlowTransportConfigurationService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TicketInformationCreator;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.IFlowDefaultValuesUpdater.DefaultValuesToApply;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.CpiObjectImportExecutionValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.ObjectMapper;

/**
 * Spring service that adds the transport algorithm on top of AbstractCpiTransportService. Fields
 * and helpers used here but not declared here, such as trackedObjectDao, blobStoreEntryDao,
 * integrationPackageClient, getArtifactData, the update* methods and
 * saveTargetObjectIdThatWillBeUsedDuringRollingBack, come from the superclass chain through the
 * constructor's super call.
 */
@Slf4j
@Service
public class CpiTransportService extends AbstractCpiTransportService {

    /**
     * Kept locally because only transportFunctionLibraries uses it, to create and deploy function
     * libraries; it is not forwarded to the superclass.
     */
    private final CpiFunctionLibrariesClient cpiFunctionLibrariesClient;
    /**
     * Builds the ticket text that processCpiObjects computes for every item and hands to the
     * update and create calls of the artifact types.
     */
    private final TicketInformationCreator ticketInformationCreator;
    /**
     * Used by getIFlowBpmnPayload to load the previous version of an imported iFlow together with
     * its payload; the same instance is also passed to the superclass.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;
    /**
     * Applies default values to an iFlow model, both while a new model is uploaded in createIFlow
     * and in the patch-only path of updateIFlowDefaultValuesIfChanged, where its boolean result
     * decides whether anything is uploaded.
     */
    private final IFlowDefaultValuesUpdater iFlowDefaultValuesUpdater;

    /**
     * Constructor injection. Nearly all dependencies are forwarded unchanged to the superclass;
     * only the four fields above are stored here. jsonObjectMapper is selected by the
     * "jsonObjectMapper" qualifier, so another ObjectMapper bean in the context does not make
     * injection ambiguous.
     */
    public CpiTransportService(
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
        @Qualifier("jsonObjectMapper")
        ObjectMapper jsonObjectMapper,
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
        PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade, TicketInformationCreator ticketInformationCreator,
        CpiObjectImportExecutionValidator cpiObjectImportExecutionValidator,
        IFlowConfigurationProcessor iFlowConfigurationProcessor,
        IFlowDefaultValuesUpdater iFlowDefaultValuesUpdater
    ) {
        super(
            ticketMapper,
            trackedObjectsMapper,
            blobStoreEntryMapper,
            transportConfigurationMapper,
            agentMapper,
            transportDao,
            ticketDao,
            blobStoreEntryDao,
            agentDao,
            landscapeService,
            securityContentCredentialDao,
            integrationContentClient,
            cpiIntegrationFlowExternalConfigurationsClient,
            jsonObjectMapper,
            cpiIntegrationFlowClient,
            cpiValueMappingClient,
            cpiScriptCollectionClient,
            cpiMessageMappingClient,
            cpiIntegrationObjectDataRuntimeLoader,
            integrationPackageClient,
            transportConfigurationSimpleService,
            trackedObjectDao,
            cpiRuntimeArtifactClient,
            targetTransportItemHandler,
            cpiIntegrationDocumentClient,
            integrationPackageCustomTagsClient,
            customTagsConfigurationClient,
            requestContextCreationService,
            trackedObjectsComparisonServiceFacade,
            securityContentObjectsServiceFacade,
            cpiSecurityContentReferenceService,
            cpiIFlowTransportConfigurationService,
            transportEntitiesContextFactory,
            cpiObjectModelFactory,
            transportProgressTracer,
            cpiImportedArchivesClient,
            partnerDirectoryParametersServiceFacade,
            cpiObjectImportExecutionValidator,
            trackedObjectSearchService,
            iFlowConfigurationProcessor
        );
        this.cpiFunctionLibrariesClient = cpiFunctionLibrariesClient;
        this.ticketInformationCreator = ticketInformationCreator;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.iFlowDefaultValuesUpdater = iFlowDefaultValuesUpdater;
    }

    /**
     * Entry point for one transport step, run in one transaction. Items are taken from three
     * landscape items of the same transport: source (origin of the object), prev (the system the
     * content is copied from) and target (the system it is copied to). In normal mode every object
     * type is processed, packages first. In import-only-iFlow-configuration mode only iFlow
     * configuration is applied. processedObjectIdsPerTypeMap is filled per type so that later
     * items and later calls can see what has already been handled.
     */
    @Transactional
    public void transport(
        TransportProcess transportProcess,
        Map<TrackedObjectType, Map<String, ObjectTransportContext>> processedObjectIdsPerTypeMap
    ) {
        boolean batchMode = false;
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        LandscapeItem sourceLandscapeItem = transportProcess.getStartTransportProcessRequest().getSourceLandscapeItem();
        LandscapeItem prevLandscapeItem = transportProcess.getStartTransportProcessRequest().getPrevLandscapeItem();
        LandscapeItem targetLandscapeItem = transportProcess.getStartTransportProcessRequest().getTargetLandscapeItem();
        List<TransportItem> allItems = transport.getTransportItems();
        // In a binary landscape, items whose tracked object is marked configure-only-content are
        // left out of the source and prev lists. Items whose tracked object is not yet attached
        // (null) always pass, since their type is only known after
        // getTrackedObjectTypeToTransportItems reloads it. Example: binary = true,
        // configureOnlyContent = true gives excluded; binary = false gives kept whatever the flag.
        boolean binary = transport.getLandscape().isBinary();
        List<TransportItem> sourceTransportItems = allItems
            .stream()
            .filter(it -> sourceLandscapeItem.getId().equals(it.getLandscapeItemId()))
            .filter(it -> it.getTrackedObject() == null
                || (!binary || !it.getTrackedObject().isConfigureOnlyContent()))
            .toList();
        // Same filter as the source list, applied to the prev landscape item. When prev and source
        // are the same landscape item both lists contain the same items.
        List<TransportItem> prevTransportItems = allItems
            .stream()
            .filter(it -> prevLandscapeItem.getId().equals(it.getLandscapeItemId()))
            .filter(it -> it.getTrackedObject() == null
                || (!binary || !it.getTrackedObject().isConfigureOnlyContent()))
            .toList();
        // Target items are matched to the filtered source list by their sourceTransportItemId. A
        // target item whose source item was dropped by the configure-only filter is therefore
        // dropped too and never receives a result.
        Set<String> sourceNonDiscoverTransportIds = sourceTransportItems.stream().map(AbstractEntity::getId).collect(Collectors.toSet());
        List<TransportItem> targetTransportItems = allItems
            .stream()
            .filter(it -> targetLandscapeItem.getId().equals(it.getLandscapeItemId()))
            .filter(it -> sourceNonDiscoverTransportIds.contains(it.getSourceTransportItemId()))
            .toList();

        // Nothing to transport when neither the source nor the prev side has items. An empty
        // target list alone does not end the method here.
        if (sourceTransportItems.isEmpty() && prevTransportItems.isEmpty()) {
            return;
        }

        // Keyed by the prev item id each target item points to, so processCpiObjects can go from a
        // prev item straight to the target item it must update.
        Map<String, TransportItem> prevTransportItemIdToTargetTransportItemMap =
            Utils.buildIdToObjectMap(targetTransportItems, TransportItem::getPrevTransportItemId);
        // Keyed by source item id. processCpiObjects finds the source item either by the prev
        // item's own id, when the prev item is itself a source item, or by the prev item's
        // sourceTransportItemId.
        Map<String, TransportItem> sourceTransportItemIdToSourceTransportItemMap =
            Utils.buildIdToObjectMap(sourceTransportItems, AbstractEntity::getId);

        Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
        Agent prevAgent = transportProcess.getStartTransportProcessRequest().getPrevAgent();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();

        // The transport-level flag switches between a full object transport and a
        // configuration-only pass over iFlows. The configuration-only pass uses the raw source and
        // target lists without reloading tracked objects.
        if (!transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {

            // Reloads the tracked objects of the source items and groups the items by object type.
            // This must run before the loops below, which read getTrackedObject() from each item
            // and expect the fresh, non-deleted object set here. It throws if any tracked object
            // is missing.
            Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToSourceTransportItems = getTrackedObjectTypeToTransportItems(
                sourceTransportItems,
                sourceAgent.getOrganizationId(),
                "source"
            );

            // The prev grouping is what processCpiObjects iterates over. The number of objects
            // transported per type equals the number of prev items of that type, not the number of
            // source items.
            Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToPrevTransportItems = getTrackedObjectTypeToTransportItems(
                prevTransportItems,
                prevAgent.getOrganizationId(),
                "prev"
            );

            // Packages are transported first so that the target packages exist when
            // getPrevAndTargetPackage queries them below. The package map argument is null, which
            // makes processCpiObjects pass a null package pair; transportPackage does not need
            // one.
            processCpiObjects(
                transportProcess,
                processedObjectIdsPerTypeMap.computeIfAbsent(TrackedObjectType.PACKAGE, key -> new HashMap<>()),
                sourceTransportItemIdToSourceTransportItemMap,
                prevTransportItemIdToTargetTransportItemMap,
                trackedObjectTypeToPrevTransportItems,
                TrackedObjectType.PACKAGE,
                transport.getLandscape(),
                null,
                false
            );

            //prev technical name to prev and target package
            Map<String, Pair<IntegrationPackage, IntegrationPackage>> prevPackageTechnicalNameToPrevPackageAndTargetPackage = new HashMap<>();
            // Distinct pairs of package technical name (swcName) and package display name of every
            // source artifact that lives in a package. Packages themselves, partner-directory and
            // security-content objects, and TPM objects are excluded. The set removes duplicates,
            // so ten iFlows in one package give one lookup below. Only the left element, the
            // technical name, is used afterwards.
            Set<Pair<String, String>> sourceTechnicalPackageNameAndDisplayedNameSet = new HashSet<>();
            for (Map.Entry<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems : trackedObjectTypeToSourceTransportItems.entrySet()) {
                TrackedObjectType trackedObjectType = trackedObjectTypeToTransportItems.getKey();
                List<TransportItem> transportItems = trackedObjectTypeToTransportItems.getValue();
                if (!TrackedObjectType.PACKAGE.equals(trackedObjectType)
                    && !TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(trackedObjectType)
                    && !TrackedObjectType.isTpmObject(trackedObjectType)
                ) {
                    for (TransportItem transportItem : transportItems) {
                        sourceTechnicalPackageNameAndDisplayedNameSet.add(
                            new ImmutablePair<>(
                                transportItem.getTrackedObject().getSwcName(),
                                transportItem.getTrackedObject().getDeserializedAdditionalData().getPackageDisplayedName()
                            )
                        );
                    }
                }
            }

            // For each source package, finds the package under its landscape-specific name on the
            // prev system and on the target system. A pair is stored only when the prev package
            // exists, and it is keyed by the prev package's technical name. That is the value
            // processCpiObjects later reads from prevTrackedObject.getSwcName(). The target side
            // of a stored pair can still be null, which makes the per-type methods fail their
            // target package assertion.
            for (Pair<String, String> sourceTechnicalPackageNameAndDisplayedName : sourceTechnicalPackageNameAndDisplayedNameSet) {
                Pair<IntegrationPackage, IntegrationPackage> prevAndTargetPackage = getPrevAndTargetPackage(
                    prevAgent,
                    targetAgent,
                    sourceTechnicalPackageNameAndDisplayedName.getLeft(),
                    prevLandscapeItem,
                    targetLandscapeItem,
                    transport.getLandscape()
                );
                if (prevAndTargetPackage.getLeft() != null) {
                    prevPackageTechnicalNameToPrevPackageAndTargetPackage.put(prevAndTargetPackage.getLeft().getTechnicalName(), prevAndTargetPackage);
                }
            }

            // Then processes every other type from getCpiTypesAllowedForTransport(true), one type
            // at a time in the list's order. PACKAGE is skipped because it was already handled,
            // and TPM types are skipped here as well. Each type gets its own processed-objects map
            // from processedObjectIdsPerTypeMap, created on first use.
            List<TrackedObjectType> cpiTypesAllowedForTransport = TrackedObjectType.getCpiTypesAllowedForTransport(true);
            for (TrackedObjectType trackedObjectType : cpiTypesAllowedForTransport) {
                if (trackedObjectType == TrackedObjectType.PACKAGE || TrackedObjectType.isTpmObject(trackedObjectType)) {
                    continue;
                }

                processCpiObjects(
                    transportProcess,
                    processedObjectIdsPerTypeMap.computeIfAbsent(trackedObjectType, key -> new HashMap<>()),
                    sourceTransportItemIdToSourceTransportItemMap,
                    prevTransportItemIdToTargetTransportItemMap,
                    trackedObjectTypeToPrevTransportItems,
                    trackedObjectType,
                    transport.getLandscape(),
                    prevPackageTechnicalNameToPrevPackageAndTargetPackage,
                    false
                );
            }
        } else {
            // Configuration-only mode: only the iFlow entry of the processed map is used, and the
            // target items are handed over as computed above.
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
     * Returns iFlow model bytes for one target transport item; newVersion picks the model after
     * transport, otherwise the one before it. For an item already imported successfully, both
     * versions come from stored tracked objects. Otherwise the new model is built on the fly by
     * cpiObjectModelFactory, and the old one is read from the target system. Null means there is
     * no "before" version: nothing older was stored, or nothing exists on the target yet.
     */
    public byte[] getIFlowBpmnPayload(String targetTransportItemId, boolean newVersion, String organizationId) {
        log.debug("#getIFlowBpmnPayload(String targetTransportItemId, String organizationId): {}, {}", targetTransportItemId, organizationId);

        boolean batchMode = false;
        // Loads the transport context and computes the iFlow's target name. invoke() throws unless
        // the target agent is on the CPI platform and the source object is a CPI_IFLOW.
        var getTransportEntitiesContextAndNewIFlowMetadata = new GetTransportEntitiesContextAndNewIFlowMetadata(
            targetTransportItemId,
            organizationId
        ).invoke();
        TransportEntitiesContext transportEntitiesContext = getTransportEntitiesContextAndNewIFlowMetadata.getTransportEntitiesContext();
        TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName = getTransportEntitiesContextAndNewIFlowMetadata.getNewTechnicalNameAndNewDisplayedName();

        // After a successful import the target tracked object already holds the imported version,
        // so its stored payload is the new model. Its previousVersionId links to the model that
        // was there before.
        if (transportEntitiesContext.getTargetTransportItem().getStatus().equals(TransportItemStatus.IMPORTED_SUCCESSFULLY)) {
            TrackedObject importedVersion = transportEntitiesContext.findTargetTrackedObject(
                newTechnicalNameAndNewDisplayedName.getTechnicalName(),
                true,
                false
            );
            // The imported version's own payload is the after-transport model.
            if (newVersion) {
                return importedVersion.getPayloadEntry().getDecompressedPayload();
            }
            // A first import has no previous version, so there is no before-transport model to
            // return.
            if (importedVersion.getPreviousVersionId() == null) {
                return null;
            }
            // Reads the previous version in the same organization as the imported version, with
            // its payload, to return its decompressed bytes.
            TrackedObject previousVersion = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(
                importedVersion.getPreviousVersionId(),
                importedVersion.getOrganizationId(),
                false
            );
            return previousVersion.getPayloadEntry().getDecompressedPayload();
        } else {
            // Not yet imported: the new model is generated from the transport context with the new
            // technical and displayed names. Only the XML bytes (right element of getModelXml) are
            // returned.
            if (newVersion) {
                return cpiObjectModelFactory.create(
                    transportEntitiesContext,
                    newTechnicalNameAndNewDisplayedName.getTechnicalName(),
                    newTechnicalNameAndNewDisplayedName.getDisplayedName(),
                    false
                ).getModelXml().getRight();
            } else {
                // The before-transport model is whatever currently exists on the target system
                // under the new technical name; empty becomes null.
                Optional<CpiObjectModel> existingCpiObject = getExistingCpiObjectModel(
                    transportEntitiesContext,
                    newTechnicalNameAndNewDisplayedName.getTechnicalName(),
                    false
                );
                return existingCpiObject
                    .map(cpiObjectModel -> cpiObjectModel.getModelXml().getRight())
                    .orElse(null);
            }
        }

    }

    /**
     * Reloads the non-deleted tracked objects for all given items with one criteria search in the
     * agent's organization. It attaches each one to its item, replacing whatever was attached
     * before, and groups the items by the reloaded object type. sourceOrPrev only labels error
     * messages. It fails the whole transport on the first item whose tracked object is not found.
     */
    private Map<TrackedObjectType, List<TransportItem>> getTrackedObjectTypeToTransportItems(
        List<TransportItem> transportItems,
        String organizationId,
        String sourceOrPrev
    ) {
        // Search is limited to the organization of the side's agent and to the ids of the given
        // items; deleted objects are excluded so they count as missing below.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(Utils.getValuesList(transportItems, TransportItem::getTrackedObjectId));
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
        Map<String, TrackedObject> trackedObjectMap = Utils.buildIdToObjectMap(trackedObjects, AbstractEntity::getId);

        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems = new HashMap<>();
        for (TransportItem transportItem : transportItems) {
            TrackedObject trackedObject = trackedObjectMap.get(transportItem.getTrackedObjectId());
            // Distinguishes the two "missing" cases for a clearer message. If the item still
            // carries a tracked object flagged as deleted, the error names that object. Example:
            // an item whose attached object "X" has isDeleted() true and is absent from the search
            // gives "Unexpected state: prev tracked object with name X was deleted!".
            if (trackedObject == null
                && transportItem.getTrackedObject() != null
                && transportItem.getTrackedObject().isDeleted()
            ) {
                log.error(String.format("Unexpected state: %s tracked object with name %s was deleted!", sourceOrPrev, transportItem.getTrackedObject().getName()));
                throw new ApplicationException(String.format("Unexpected state: %s tracked object with name %s was deleted!", sourceOrPrev, transportItem.getTrackedObject().getName()));
            }
            // Any other miss, including an item with no attached object at all, ends with the
            // generic not-found error.
            if (trackedObject == null) {
                log.error("Unexpected state: {} tracked object wasn't found!", sourceOrPrev);
                throw new ApplicationException(String.format("Unexpected state: %s tracked object wasn't found!", sourceOrPrev));
            }
            // From here on, every item in the result carries the fresh tracked object. Later steps
            // read names, swcName, flags and additional data from it.
            transportItem.setTrackedObject(trackedObject);

            // Groups by the type of the reloaded object, not of the previously attached one.
            List<TransportItem> transportItemsByObjectType = trackedObjectTypeToTransportItems.computeIfAbsent(trackedObject.getObjectType(), k -> new ArrayList<>());
            transportItemsByObjectType.add(transportItem);
        }
        return trackedObjectTypeToTransportItems;
    }

    /**
     * Transports all prev items of one type, one by one. For each item it finds the matching
     * source and target items and the result context of the target item. It derives the target
     * name, runs the import validator, builds ticket text and calls the per-type method. Errors
     * thrown outside the per-type methods are caught per item, so one bad item does not stop the
     * others. alreadyProcessedCpiObjectsMap is keyed by the new technical name and is read by the
     * validator for later items.
     */
    private void processCpiObjects(
        TransportProcess transportProcess,
        Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap,
        Map<String, TransportItem> sourceTransportItemIdToSourceTransportItemMap,
        Map<String, TransportItem> prevTransportItemIdToTargetTransportItemMap,
        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToPrevTransportItems,
        TrackedObjectType trackedObjectType,
        Landscape landscape,
        Map<String, Pair<IntegrationPackage, IntegrationPackage>> prevPackageTechnicalNameToPrevPackageAndTargetPackage,
        boolean batchMode
    ) {
        long methodProcessingStartTime = System.currentTimeMillis();
        // No prev items of this type means no logging and no progress sync for it.
        List<TransportItem> prevTransportItems = trackedObjectTypeToPrevTransportItems.get(trackedObjectType);

        // CollectionUtils.isEmpty also covers a type absent from the map, where get returns null.
        if (CollectionUtils.isEmpty(prevTransportItems)) {
            return;
        }
        transportProcess.logProgress(String.format("Processing transport of %d %s objects", prevTransportItems.size(), trackedObjectType.getTitle()));

        Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
        Agent prevAgent = transportProcess.getStartTransportProcessRequest().getPrevAgent();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();
        LandscapeItem sourceLandscapeItem = transportProcess.getStartTransportProcessRequest().getSourceLandscapeItem();
        LandscapeItem prevLandscapeItem = transportProcess.getStartTransportProcessRequest().getPrevLandscapeItem();
        LandscapeItem targetLandscapeItem = transportProcess.getStartTransportProcessRequest().getTargetLandscapeItem();

        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        // All items of the transport by id, handed to the validator so it can look at items other
        // than the current one.
        Map<String, TransportItem> transportItemsMap = Utils.buildIdToObjectMap(transport.getTransportItems(), AbstractEntity::getId);

        for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < prevTransportItems.size(); indexOfTransportItemInTheList++) {
            long iterationStartTime = System.currentTimeMillis();
            TransportItem prevTransportItem = prevTransportItems.get(indexOfTransportItemInTheList);

            ObjectTransportContext objectTransportContext = null;
            String newCpiObjectId = null;
            TransportItem targetTransportItem = null;
            try {
                TrackedObject prevTrackedObject = prevTransportItem.getTrackedObject();

                // Target item for this prev item via the map built in transport(). Its id is the
                // key of the result context below.
                targetTransportItem = prevTransportItemIdToTargetTransportItemMap.get(prevTransportItem.getId());
                // A prev item that is itself a source item (prev and source are the same landscape
                // item) is found by its own id. Otherwise the link back to the source item is
                // followed. Example: prev item P with source item S: P.isSourceTransportItem()
                // false, so the lookup key is P.getSourceTransportItemId() = S.id.
                TransportItem sourceTransportItem = sourceTransportItemIdToSourceTransportItemMap.get(
                    prevTransportItem.isSourceTransportItem() ? prevTransportItem.getId() : prevTransportItem.getSourceTransportItemId()
                );
                TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();

                // The result item the transport process already holds for this target item. All
                // outcomes of this item are written into it, and it is the value stored in
                // alreadyProcessedCpiObjectsMap.
                objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());

                // The target name is derived from the source object's names, not the prev
                // object's, together with the target landscape item, the type and the
                // configure-only flag. The technical name becomes the object id on the target and
                // the key in the processed map.
                TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName = CpiTransportConfigurationUtils.getNewTechnicalNameAndNewDisplayedName(
                    sourceTrackedObject.getName(),
                    sourceTrackedObject.getDisplayedName(),
                    targetLandscapeItem,
                    trackedObjectType,
                    sourceTrackedObject.isConfigureOnlyContent(),
                    landscape
                );
                newCpiObjectId = newTechnicalNameAndNewDisplayedName.getTechnicalName();
                String newCpiObjectName = newTechnicalNameAndNewDisplayedName.getDisplayedName();

                transportProcess.logProgress(
                    String.format(
                        "%d/%d: processing %s %s (%s) mapped from %s (%s)",
                        indexOfTransportItemInTheList + 1,
                        prevTransportItems.size(),
                        trackedObjectType.getTitle(),
                        newCpiObjectId,
                        newCpiObjectName,
                        sourceTrackedObject.getName(),
                        sourceTrackedObject.getDisplayedName()
                    )
                );
                // Called right after the per-item progress line is logged, before any remote call
                // for the item is made.
                transportProcess.syncResult();

                // null map (the package pass) gives a null pair; packages do not use it. For other
                // types a package that was not found yields a (null, null) pair instead of null.
                // The per-type methods then fail on their "prev package not found" assertion, not
                // with a NullPointerException on getLeft().
                Pair<IntegrationPackage, IntegrationPackage> prevPackageAndTargetPackage = prevPackageTechnicalNameToPrevPackageAndTargetPackage != null
                    ? prevPackageTechnicalNameToPrevPackageAndTargetPackage.getOrDefault(prevTrackedObject.getSwcName(), new ImmutablePair<>(null, null))
                    : null;

                // Looks up the iFlow-configuration tracked object linked to this source iFlow in
                // the mapping held by the transport process. The name says this link was taken
                // before synchronization; the value is only passed on to the validator.
                String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization =
                    transportProcess.getTrackedObjectIFlowIdToIFlowConfigurationId().get(sourceTrackedObject.getId());

                // Decides whether this item may be imported at all, based on the target agent, the
                // new name, the package pair, the linked configuration object, the items already
                // processed in this pass and the suppress-validation flag. When it returns false
                // nothing is sent to the target, but the context is still recorded in the finally
                // block.
                boolean possibleToStartImport = cpiObjectImportExecutionValidator.validateIfItIsPossibleToPerformImport(
                    objectTransportContext,
                    targetAgent,
                    newCpiObjectId,
                    trackedObjectType,
                    transport,
                    targetLandscapeItem,
                    prevTransportItem,
                    targetTransportItem,
                    transportItemsMap,
                    prevPackageAndTargetPackage,
                    iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
                    alreadyProcessedCpiObjectsMap,
                    transportProcess.getStartTransportProcessRequest().isSuppressValidationWhenPossible()
                );

                // Ticket text is built for every item, packages included. transportPackage does
                // not use it. The prev package is passed only when a pair exists and is otherwise
                // null.
                String ticketInformation = ticketInformationCreator.createTicketInformation(
                    transport,
                    sourceTrackedObject,
                    landscape,
                    prevPackageAndTargetPackage != null ? prevPackageAndTargetPackage.getLeft() : null,
                    sourceAgent,
                    false
                );

                // Dispatch by type. Each transport method defined in this class catches its own
                // exceptions and reports them into objectTransportContext, so those failures do
                // not reach the catch block below.
                if (possibleToStartImport) {
                    switch (trackedObjectType) {
                        case PACKAGE:
                            transportPackage(
                                prevAgent,
                                targetAgent,
                                transportProcess,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        case CPI_IFLOW:
                            transportCpiIFlow(
                                transportProcess,
                                sourceAgent,
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                landscape,
                                sourceLandscapeItem,
                                targetLandscapeItem,
                                prevLandscapeItem,
                                sourceTransportItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                objectTransportContext,
                                batchMode,
                                ticketInformation
                            );
                            break;
                        case VALUE_MAPPING:
                            transportValueMapping(
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                targetLandscapeItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                ticketInformation,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        case SCRIPT_COLLECTION:
                            transportScriptCollection(
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                targetLandscapeItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                ticketInformation,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        case CPI_MESSAGE_MAPPING:
                            transportCpiMessageMapping(
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                prevLandscapeItem,
                                targetLandscapeItem,
                                sourceTransportItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                ticketInformation,
                                objectTransportContext,
                                landscape,
                                batchMode
                            );
                            break;
                        case CPI_FUNCTION_LIBRARIES:
                            transportFunctionLibraries(
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                prevLandscapeItem,
                                targetLandscapeItem,
                                sourceTransportItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                ticketInformation,
                                objectTransportContext,
                                landscape,
                                batchMode
                            );
                            break;
                        case CPI_IMPORTED_ARCHIVES:
                            transportImportedArchives(
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                targetLandscapeItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                ticketInformation,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        case BINARY_PARAMETER:
                            transportBinaryParameter(
                                transportProcess,
                                prevAgent,
                                targetAgent,
                                targetTransportItem,
                                newCpiObjectId,
                                objectTransportContext,
                                landscape,
                                batchMode
                            );
                            break;
                        case STRING_PARAMETER:
                            transportStringParameter(
                                transportProcess,
                                prevAgent,
                                targetAgent,
                                targetTransportItem,
                                newCpiObjectId,
                                objectTransportContext,
                                landscape,
                                batchMode
                            );
                            break;
                        // The three security content types share one handler, which receives the
                        // type to tell them apart.
                        case USER_CREDENTIALS:
                        case OAUTH2_CLIENT_CREDENTIALS:
                        case SECURE_PARAMETER:
                            transportSecurityContentObject(
                                trackedObjectType,
                                targetAgent,
                                targetTransportItem,
                                newCpiObjectId,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        // A type outside this list is reported as an error for this item and,
                        // through the catch below, ends up SKIPPED.
                        default:
                            throw new ApplicationException("Unexpected object type: " + trackedObjectType);
                    }
                    // Only logged when the per-type method set the deployment flag. Of the methods
                    // defined here, only transportCpiIFlow sets it. The version in the message is
                    // the source object's version.
                    if (objectTransportContext.isDeploymentTriggered()) {
                        transportProcess.logProgress(
                            String.format(
                                "%d/%d: triggered deployment of %s %s (%s), version %s",
                                indexOfTransportItemInTheList + 1,
                                prevTransportItems.size(),
                                trackedObjectType.getTitle(),
                                newCpiObjectId,
                                newCpiObjectName,
                                sourceTrackedObject.getVersion()
                            )
                        );
                    }
                }
            } catch (Exception ex) {
                // Failures in the lookups, name derivation, validation or dispatch for this item
                // are logged. The item is marked SKIPPED with the exception message, and the loop
                // continues with the next item. When the context itself could not be obtained
                // there is nothing to mark.
                log.error("Transport error: ", ex);
                if (objectTransportContext != null) {
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
                }
            } finally {
                // Runs for every item, including skipped and failed ones. Contexts handled by
                // another transport are not stored, so they do not count as processed in this
                // pass. A later item with the same new technical name overwrites the earlier
                // entry.
                if (objectTransportContext != null
                    && !TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT.equals(objectTransportContext.getStatus())
                ) {
                    alreadyProcessedCpiObjectsMap.put(newCpiObjectId, objectTransportContext);
                }
                // Traces per-item progress with the 1-based position, the total and the elapsed
                // time since iterationStartTime, whatever the outcome.
                transportProgressTracer.traceTransportProgressForItem(
                    transportProcess,
                    objectTransportContext,
                    indexOfTransportItemInTheList + 1,
                    prevTransportItems.size(),
                    iterationStartTime
                );
            }
        }
        // Total time is measured from the start of this method, so it includes the initial lookups
        // as well as all iterations.
        transportProcess.logProgress(String.format("Transport process for %d %s objects is completed in %d ms",
            prevTransportItems.size(),
            trackedObjectType.getTitle(),
            System.currentTimeMillis() - methodProcessingStartTime
        ));
        transportProcess.syncResult();
    }

    /**
     * Copies one package from the prev system to the target system and returns nothing. Metadata
     * and tags are taken from the prev package. The target package is updated when it exists and
     * created otherwise. On update the target's documents are deleted and their ids recorded, then
     * the prev package's documents and custom tags are uploaded. On success the target item is
     * marked SYNCHRONIZATION_REQUIRED and the context OBJECT_CREATED_ON_THE_TARGET_SYSTEM.
     * Failures go to the lock or default handler.
     */
    private void transportPackage(
        Agent prevAgent,
        Agent targetAgent,
        TransportProcess transportProcess,
        TransportItem targetTransportItem,
        String newPackageTechnicalName,
        String newPackageDisplayedName,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {

        try {
            boolean updatePackageOperation = false;

            // The prev tracked object comes from the context prepared for this item. Its name is
            // the package's technical name on the prev system.
            TrackedObject prevPackage = objectTransportContext.getPrevTrackedObject();
            String packageTechnicalName = prevPackage.getName();

            RequestContext prevRequestContext = requestContextCreationService.createRequestContext(prevAgent);
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            //get prev integration package by name
            IntegrationPackage prevIntegrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
                prevRequestContext,
                packageTechnicalName,
                false
            );
            // The prev package is the source of description, vendor and version, so the method
            // cannot go on without it.
            Assert.notNull(prevIntegrationPackage, "Unexpected state: prev package not found!");

            //upload changes to the target package
            IntegrationPackage targetIntegrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
                targetRequestContext,
                newPackageTechnicalName,
                false
            );

            // The request carries the new technical and displayed names from the target naming,
            // while short description, vendor and version are copied from the live prev package.
            CreateOrUpdatePackageRequest createOrUpdatePackageRequest = new CreateOrUpdatePackageRequest();
            createOrUpdatePackageRequest.setTechnicalName(newPackageTechnicalName);
            createOrUpdatePackageRequest.setDisplayName(newPackageDisplayedName);
            createOrUpdatePackageRequest.setShortDescription(prevIntegrationPackage.getShortDescription());
            createOrUpdatePackageRequest.setVendor(prevIntegrationPackage.getVendor());
            createOrUpdatePackageRequest.setVersion(prevIntegrationPackage.getVersion());

            // Tags are read from the prev package's stored tracked object, not from the live prev
            // package.
            enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload(
                createOrUpdatePackageRequest,
                prevPackage,
                batchMode
            );

            // Existence on the target decides update versus create. Only an existing package is
            // recorded for rollback, and this happens before it is overwritten; a new package has
            // no earlier state to record.
            if (targetIntegrationPackage != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem,
                    targetAgent,
                    newPackageTechnicalName,
                    TrackedObjectType.PACKAGE,
                    batchMode
                );

                integrationPackageClient.updateIntegrationPackage(
                    requestContextCreationService.createRequestContext(targetAgent),
                    targetIntegrationPackage.getExternalId(),
                    createOrUpdatePackageRequest
                );
                updatePackageOperation = true;
            } else {
                // The create call's result is not used. Success is checked by reading the package
                // back below.
                integrationPackageClient.createIntegrationPackage(
                    requestContextCreationService.createRequestContext(targetAgent),
                    createOrUpdatePackageRequest
                );
            }

            // Reads the package back after create or update to get its current state. Its
            // technical name and modification date are used below, and its identity is the target
            // of document and tag uploads.
            targetIntegrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
                targetRequestContext,
                newPackageTechnicalName,
                false
            );

            // A package still missing after create or update is treated as a failed create,
            // whichever branch ran.
            if (targetIntegrationPackage == null) {
                throw new ApplicationException(String.format("Cannot create package %s", newPackageTechnicalName));
            }

            // Existing documents are removed only when an existing package was updated; a newly
            // created package starts without documents from this method.
            if (updatePackageOperation) {
                //delete documents
                List<TrackedObject> documentsOfTargetPackage = retrieveDocumentsFromPackageTechnicalName(
                    targetIntegrationPackage.getTechnicalName(),
                    targetAgent,
                    batchMode
                );

                if (CollectionUtils.isNotEmpty(documentsOfTargetPackage)) {
                    executeDocumentDeletionToTargetPackage(
                        documentsOfTargetPackage,
                        targetAgent,
                        transportProcess
                    );

                    // The ids of the deleted documents are stored in the target item's additional
                    // data and serialized, so they are written by updateTransportItem further down
                    // together with the new status.
                    targetTransportItem.getDeserializedAdditionalData().setCpiDocumentTrackedObjectIdsBeforeImport(
                        documentsOfTargetPackage.stream().map(AbstractEntity::getId).collect(Collectors.toList())
                    );
                    targetTransportItem.serializeAdditionalData();
                }
            }

            //upload documents
            List<TrackedObject> documentsOfSourcePackage = getDocumentsOfPackage(prevPackage, batchMode);
            // Documents come from the prev package's tracked object and are uploaded only when
            // there are some. The search criteria are built for the target agent.
            if (CollectionUtils.isNotEmpty(documentsOfSourcePackage)) {
                uploadDocumentsToTargetPackage(
                    targetIntegrationPackage,
                    buildDocumentsSearchCriteriaForImport(
                        documentsOfSourcePackage,
                        targetAgent
                    ),
                    transportProcess,
                    targetAgent,
                    batchMode
                );
            }

            //custom tags
            if (Optional.ofNullable(prevPackage.getDeserializedAdditionalData().getCustomTags()).isPresent()) {
                // Custom tags are copied only when the prev package's additional data has them
                // (non-null).
                addCustomTagsToTargetPackage(
                    prevPackage.getDeserializedAdditionalData().getCustomTags(),
                    targetIntegrationPackage,
                    transportProcess,
                    targetAgent
                );
            }

            //set target transport item status
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            // Modification date and object name come from the package read back from the target,
            // not from the request.
            targetTransportItem.setObjectModificationDate(targetIntegrationPackage.getModificationDate());
            targetTransportItem.setObjectName(targetIntegrationPackage.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            // The context links to the target item and to the transported object. For a package,
            // the object name and the package name are both the new technical name.
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(
                new TransportedCpiObject(
                    newPackageTechnicalName,
                    newPackageTechnicalName,
                    TrackedObjectType.PACKAGE
                )
            );
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            // A lock on the target entity has its own handler, which is given the package name for
            // its message.
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handlePackageException(cpiEntityIsLockedException, objectTransportContext, newPackageTechnicalName);
        } catch (Exception ex) {
            // Any other failure, including the assertion and "Cannot create package" errors above,
            // is reported into the context by the default handler.
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Transports one iFlow. Unless the context says the iFlow already exists on the target, the
     * model is uploaded through createIFlow. Otherwise only the default values may be patched.
     * Then the stored or current transport configuration is applied, deployment is decided, and
     * the target item and context are updated. createdIFlow stays null when no model was uploaded,
     * and that null is passed on to the deploy and update steps.
     */
    private void transportCpiIFlow(
        TransportProcess transportProcess,
        Agent sourceAgent,
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        LandscapeItem prevLandscapeItem,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem,
        String newIFlowId,
        String newIFlowName,
        ObjectTransportContext objectTransportContext,
        boolean batchMode,
        String ticketInfo
    ) {

        try {
            // Both packages must be known. A (null, null) pair from processCpiObjects is rejected
            // here, before any remote call.
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            // The source iFlow drives configuration; the prev iFlow supplies the model archive
            // that is copied.
            TrackedObject sourceIFlow = objectTransportContext.getSourceTrackedObject();
            TrackedObject prevIFlow = objectTransportContext.getPrevTrackedObject();

            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            CpiIntegrationObjectData createdIFlow = null;

            // The configuration of the source iFlow for the source-to-target landscape pair. It is
            // used both for the default values and in applyIFlowConfiguration.
            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                sourceIFlow,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA
            );
            Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
            // Default values are taken from the transport configuration only when the transport
            // asks to use it as defaults for the edge runtime. Otherwise DefaultValuesToApply.NONE
            // is used, which leaves the model's defaults unchanged.
            DefaultValuesToApply defaultValuesToApply = transport.getDeserializedAdditionalData().isSetTransportConfigurationAsDefaultValuesForEdgeRuntime()
                ? DefaultValuesToApply.from(currentTransportConfiguration, targetLandscapeItem.getId())
                : DefaultValuesToApply.NONE;
            // Status OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM on the context skips the model
            // upload entirely.
            if (!TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM.equals(objectTransportContext.getStatus())) {
                createdIFlow = createIFlow(
                    prevAgent,
                    targetAgent,
                    prevPackage,
                    targetPackage,
                    prevIFlow,
                    newIFlowId,
                    newIFlowName,
                    targetLandscapeItem,
                    prevLandscapeItem,
                    targetTransportItem,
                    landscape,
                    sourceTransportItem.getTrackedObject(),
                    batchMode,
                    ticketInfo,
                    defaultValuesToApply,
                    transportProcess
                );
            } else if (!defaultValuesToApply.isEmpty()) {
                // Existing iFlow and defaults requested: only the default values are patched into
                // the model captured from the target. The result is null when nothing changed or
                // no captured model exists.
                createdIFlow = updateIFlowDefaultValuesIfChanged(
                    targetAgent,
                    targetPackage,
                    targetTransportItem,
                    newIFlowId,
                    defaultValuesToApply,
                    targetRequestContext,
                    transportProcess,
                    ticketInfo,
                    batchMode
                );
            }

            // Configuration is applied in both paths, whether or not a model was uploaded. Its
            // boolean result feeds the deployment decision and the final update.
            boolean iFlowConfigurationApplied = applyIFlowConfiguration(
                currentTransportConfiguration,
                sourceAgent,
                targetAgent,
                landscape,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                targetTransportItem,
                newIFlowId,
                sourceIFlow,
                targetRequestContext,
                transportProcess,
                batchMode
            );

            // The deployment decision uses whether a model was uploaded (non-null createdIFlow)
            // and whether configuration was applied. The result is stored on the context for the
            // progress log in processCpiObjects.
            boolean deploymentTriggered = deployIFlowIfNecessary(
                targetPackage,
                targetLandscapeItem,
                targetTransportItem,
                targetRequestContext,
                createdIFlow,
                iFlowConfigurationApplied
            );
            objectTransportContext.setDeploymentTriggered(deploymentTriggered);

            updateTargetTransportItemAndTransportTrackedObjectsResultItem(
                targetPackage,
                targetTransportItem,
                newIFlowId,
                objectTransportContext,
                createdIFlow,
                iFlowConfigurationApplied);
        } catch (CpiEntityIsLockedException cpiEntityScopedLockException) {
            // Lock errors are reported with the target package and iFlow names. The remaining
            // failures, including the package assertions, go to the default handler.
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(cpiEntityScopedLockException, objectTransportContext, targetPackage.getTechnicalName(), newIFlowId);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Transports one value mapping. The model comes from the prev object's stored archive, and the
     * description from the live prev artifact. When the target id differs, the ids and name inside
     * the model are rewritten. The target artifact is updated if it exists; otherwise it is
     * created and then filled by an update. The artifact is then read back, optionally deployed,
     * and recorded on the target item and context.
     */
    private void transportValueMapping(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        String newValueMappingId,
        String newValueMappingName,
        String ticketInfo,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {

        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject prevValueMapping = objectTransportContext.getPrevTrackedObject();

            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            // The archive id is stored in the prev tracked object's additional data. The archive
            // is read from the prev object's organization and decompressed into the model bytes.
            BlobStoreEntry valueMappingBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevValueMapping.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevValueMapping.getOrganizationId(),
                false
            );

            byte[] model = valueMappingBlobStoreEntry.getDecompressedPayload();
            String prevValueMappingId = prevValueMapping.getName();

            // The prev artifact must exist in the prev package on the prev system; its description
            // is carried over to the target.
            CpiIntegrationObjectData prevValueMappingData = getArtifactData(
                prevAgent,
                prevPackage,
                prevValueMappingId,
                TrackedObjectType.VALUE_MAPPING
            );
            Assert.notNull(prevValueMappingData, "Couldn't find prev value mapping" + prevValueMappingId);
            // Null here means the value mapping does not exist yet in the target package, which
            // selects the create branch below.
            CpiIntegrationObjectData newValueMappingData = getArtifactData(
                targetAgent,
                targetPackage,
                newValueMappingId,
                TrackedObjectType.VALUE_MAPPING
            );
            // The model is parsed under the prev id. When the new id differs, prev id and names
            // inside it are replaced. Example: prev id "A" and new id "B" are rewritten to "B"
            // with the new name; equal ids leave the model untouched.
            ValueMappingModel valueMappingModel = ValueMappingModel.create(prevValueMappingId, model);
            if (!prevValueMappingId.equals(newValueMappingId)) {
                valueMappingModel.replacePartsOfValueMappingIfNeeds(prevValueMappingId, newValueMappingId, newValueMappingName);
            }

            // Updating an existing target artifact records it for rollback first. Creating does
            // not.
            if (newValueMappingData != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem,
                    targetAgent,
                    newValueMappingId,
                    TrackedObjectType.VALUE_MAPPING,
                    batchMode
                );
                updateValueMapping(
                    targetRequestContext,
                    newValueMappingData.getExternalId(),
                    newValueMappingName,
                    prevValueMappingData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    prevValueMapping.getDeserializedAdditionalData().getAdditionalAttributes(),
                    valueMappingModel.getBundledModel()
                );
            } else {
                // The create request has no model. The artifact is created with its metadata, read
                // back to get its external id, and then receives the model through the same update
                // call the existing-artifact branch uses.
                CreateValueMappingRequest createValueMappingRequest = CreateValueMappingRequest.builder()
                    .id(newValueMappingId)
                    .name(newValueMappingName)
                    .description(prevValueMappingData.getDescription())
                    .packageExternalId(targetPackage.getExternalId())
                    .packageTechnicalName(targetPackage.getTechnicalName())
                    .additionalAttrs(prevValueMapping.getDeserializedAdditionalData().getAdditionalAttributes())
                    .build();

                cpiValueMappingClient.createValueMapping(targetRequestContext, createValueMappingRequest);
                CpiIntegrationObjectData newValueMappingDataAfterCreation = getArtifactData(
                    targetAgent,
                    targetPackage,
                    newValueMappingId,
                    TrackedObjectType.VALUE_MAPPING
                );
                updateValueMapping(
                    targetRequestContext,
                    newValueMappingDataAfterCreation.getExternalId(),
                    newValueMappingName,
                    prevValueMappingData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    prevValueMapping.getDeserializedAdditionalData().getAdditionalAttributes(),
                    valueMappingModel.getBundledModel()
                );
            }

            // Read back after the upload to get the current external id, technical name and
            // modification date; a missing artifact at this point is an error.
            newValueMappingData = getArtifactData(targetAgent, targetPackage, newValueMappingId, TrackedObjectType.VALUE_MAPPING);

            if (newValueMappingData == null) {
                throw new ApplicationException(String.format("Couldn't find value mapping %s", newValueMappingId));
            }

            //deploy value mapping if necessary
            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                // Deployment only when the target landscape item is configured to deploy after
                // transport.
                cpiValueMappingClient.deployValueMapping(targetRequestContext, targetPackage.getExternalId(), newValueMappingData.getExternalId());
            }

            // As for every artifact type here, the target item is marked SYNCHRONIZATION_REQUIRED
            // with the read-back modification date and name, then saved.
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newValueMappingData.getModificationDate());
            targetTransportItem.setObjectName(newValueMappingData.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            // The transported object is recorded with its new id and the target package's
            // technical name.
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(
                new TransportedCpiObject(
                    newValueMappingId,
                    targetPackage.getTechnicalName(),
                    TrackedObjectType.VALUE_MAPPING
                )
            );
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            // Lock errors carry the target package name; if targetPackage were null this handler
            // could not build its arguments, but the assertion failure above is not a lock
            // exception and goes to the default handler.
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(cpiEntityIsLockedException, objectTransportContext, targetPackage.getTechnicalName(), newValueMappingId);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Transports one script collection in the same steps as a value mapping. The model comes from
     * the prev object's archive and is renamed when the ids differ. The target is
     * created-then-updated or updated, then read back and optionally deployed. Unlike value
     * mappings, no additional attributes are sent, and deployment also passes the technical name.
     */
    private void transportScriptCollection(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        String newScriptCollectionId,
        String newScriptCollectionName,
        String ticketInfo,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {

        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject prevScriptCollection = objectTransportContext.getPrevTrackedObject();

            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            // The model archive is found through the prev tracked object's archive id, in that
            // object's organization.
            BlobStoreEntry scriptCollectionBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevScriptCollection.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevScriptCollection.getOrganizationId(),
                false
            );

            byte[] model = scriptCollectionBlobStoreEntry.getDecompressedPayload();
            String prevScriptCollectionId = prevScriptCollection.getName();

            // Source of the description for the target; a missing prev artifact stops this item
            // with an assertion error.
            CpiIntegrationObjectData prevScriptCollectionData = getArtifactData(
                prevAgent,
                prevPackage,
                prevScriptCollectionId,
                TrackedObjectType.SCRIPT_COLLECTION
            );
            Assert.notNull(prevScriptCollectionData, "Couldn't find prev script collection" + prevScriptCollectionId);

            // Existence on the target decides between the update branch, which records rollback
            // first, and the create branch.
            CpiIntegrationObjectData newScriptCollectionData = getArtifactData(
                targetAgent,
                targetPackage,
                newScriptCollectionId,
                TrackedObjectType.SCRIPT_COLLECTION
            );
            // Ids and names inside the model are rewritten only when the target id differs from
            // the prev id.
            ScriptCollectionModel scriptCollectionModel = ScriptCollectionModel.create(prevScriptCollectionId, model);
            if (!prevScriptCollectionId.equals(newScriptCollectionId)) {
                scriptCollectionModel.replacePartsOfScriptCollectionIfNeeds(prevScriptCollectionId, newScriptCollectionId, newScriptCollectionName);
            }

            if (newScriptCollectionData != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem,
                    targetAgent,
                    newScriptCollectionId,
                    TrackedObjectType.SCRIPT_COLLECTION,
                    batchMode
                );
                updateScriptCollection(
                    targetRequestContext,
                    newScriptCollectionData.getExternalId(),
                    newScriptCollectionName,
                    prevScriptCollectionData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    scriptCollectionModel.getBundledModel()
                );
            } else {
                // The artifact is created without a model. It is then read back so the model can
                // be sent with updateScriptCollection under its external id.
                CreateScriptCollectionRequest createScriptCollectionRequest =
                    CreateScriptCollectionRequest.builder()
                        .id(newScriptCollectionId)
                        .name(newScriptCollectionName)
                        .description(prevScriptCollectionData.getDescription())
                        .packageExternalId(targetPackage.getExternalId())
                        .packageTechnicalName(targetPackage.getTechnicalName())
                        .build();

                cpiScriptCollectionClient.createScriptCollection(targetRequestContext, createScriptCollectionRequest);
                CpiIntegrationObjectData newScriptCollectionDataAfterCreation = getArtifactData(
                    targetAgent,
                    targetPackage,
                    newScriptCollectionId,
                    TrackedObjectType.SCRIPT_COLLECTION
                );
                updateScriptCollection(
                    targetRequestContext,
                    newScriptCollectionDataAfterCreation.getExternalId(),
                    newScriptCollectionName,
                    prevScriptCollectionData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    scriptCollectionModel.getBundledModel()
                );
            }

            // Read back to confirm the artifact exists and to pick up its external id, technical
            // name and modification date.
            newScriptCollectionData = getArtifactData(targetAgent, targetPackage, newScriptCollectionId, TrackedObjectType.SCRIPT_COLLECTION);

            if (newScriptCollectionData == null) {
                throw new ApplicationException(String.format("Couldn't find script collection %s", newScriptCollectionId));
            }

            //deploy script collection if necessary
            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                // Deployed only when the target landscape item's additional data asks for
                // deployment after transport.
                cpiScriptCollectionClient.deployScriptCollection(
                    targetRequestContext,
                    targetPackage.getExternalId(),
                    newScriptCollectionData.getExternalId(),
                    newScriptCollectionData.getTechnicalName()
                );
            }

            // Marks the target item for synchronization with data from the read-back artifact and
            // saves it.
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newScriptCollectionData.getModificationDate());
            targetTransportItem.setObjectName(newScriptCollectionData.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(
                new TransportedCpiObject(
                    newScriptCollectionId,
                    targetPackage.getTechnicalName(),
                    TrackedObjectType.SCRIPT_COLLECTION
                )
            );
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(cpiEntityIsLockedException, objectTransportContext, targetPackage.getTechnicalName(), newScriptCollectionId);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Transports one function libraries artifact. Besides renaming, references to external
     * resources of the source object are rewritten for the target landscape. This happens together
     * with the renaming when the ids differ, or alone when the ids match but there are external
     * resources. Create, update, read-back and deployment follow the script collection pattern.
     */
    private void transportFunctionLibraries(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        LandscapeItem prevLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem,
        String newFunctionLibrariesId,
        String newFunctionLibrariesName,
        String ticketInfo,
        ObjectTransportContext objectTransportContext,
        Landscape landscape,
        boolean batchMode
    ) {

        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject prevFunctionLibraries = objectTransportContext.getPrevTrackedObject();

            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            // Model bytes come from the archive stored for the prev tracked object.
            BlobStoreEntry functionLibrariesBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevFunctionLibraries.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevFunctionLibraries.getOrganizationId(),
                false
            );

            byte[] model = functionLibrariesBlobStoreEntry.getDecompressedPayload();
            String prevFunctionLibrariesId = prevFunctionLibraries.getName();

            CpiIntegrationObjectData prevFunctionLibrariesData = getArtifactData(
                prevAgent,
                prevPackage,
                prevFunctionLibrariesId,
                TrackedObjectType.CPI_FUNCTION_LIBRARIES
            );
            Assert.notNull(prevFunctionLibrariesData, "Couldn't find prev function libraries" + prevFunctionLibrariesId);

            CpiIntegrationObjectData newFunctionLibrariesData = getArtifactData(
                targetAgent,
                targetPackage,
                newFunctionLibrariesId,
                TrackedObjectType.CPI_FUNCTION_LIBRARIES
            );

            // External resources of the source object, not the prev object. They are turned into
            // replacement entries for the target and prev landscape items.
            List<TrackedObject> externalResourcesFromSourceObject = getExternalResources(sourceTransportItem.getTrackedObject(), batchMode);

            // Example of the branches below: ids "A" and "B" give renaming plus resource
            // replacement. Equal ids with two external resources give only the resource
            // replacement. Equal ids with none leave the model unchanged.
            CpiFunctionLibrariesModel functionLibrariesModel = CpiFunctionLibrariesModel.create(prevFunctionLibrariesId, model);
            if (!prevFunctionLibrariesId.equals(newFunctionLibrariesId)) {
                List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList = new ArrayList<>();
                CpiObjectModelFactory.enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
                    referenceResourcesReplacementInfoList,
                    externalResourcesFromSourceObject,
                    landscape,
                    targetLandscapeItem,
                    prevLandscapeItem
                );
                functionLibrariesModel.replacePartsOfFunctionLibrariesIfNeeds(
                    prevFunctionLibrariesId,
                    newFunctionLibrariesId,
                    newFunctionLibrariesName,
                    referenceResourcesReplacementInfoList
                );
            } else if (!externalResourcesFromSourceObject.isEmpty()) {
                // Same ids but external resources exist: only the resource references are
                // replaced.
                List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList = new ArrayList<>();
                CpiObjectModelFactory.enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
                    referenceResourcesReplacementInfoList,
                    externalResourcesFromSourceObject,
                    landscape,
                    targetLandscapeItem,
                    prevLandscapeItem
                );
                functionLibrariesModel.replaceResourcesInfoIfNeeds(referenceResourcesReplacementInfoList);
            }


            // Updating an existing target artifact is preceded by the rollback record; a created
            // one is not.
            if (newFunctionLibrariesData != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem,
                    targetAgent,
                    newFunctionLibrariesId,
                    TrackedObjectType.CPI_FUNCTION_LIBRARIES,
                    batchMode
                );
                updateFunctionLibraries(
                    targetRequestContext,
                    newFunctionLibrariesData.getExternalId(),
                    newFunctionLibrariesName,
                    prevFunctionLibrariesData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    functionLibrariesModel.getBundledModel()
                );
            } else {
                // Create carries only metadata. The model is sent by the update that follows,
                // after the new artifact's external id has been read back.
                CreateFunctionLibrariesRequest createFunctionLibrariesRequest =
                    CreateFunctionLibrariesRequest.builder()
                        .id(newFunctionLibrariesId)
                        .name(newFunctionLibrariesName)
                        .description(prevFunctionLibrariesData.getDescription())
                        .packageExternalId(targetPackage.getExternalId())
                        .packageTechnicalName(targetPackage.getTechnicalName())
                        .build();

                cpiFunctionLibrariesClient.createFunctionLibraries(targetRequestContext, createFunctionLibrariesRequest);
                CpiIntegrationObjectData newFunctionLibrariesDataAfterCreation = getArtifactData(
                    targetAgent,
                    targetPackage,
                    newFunctionLibrariesId,
                    TrackedObjectType.CPI_FUNCTION_LIBRARIES
                );
                updateFunctionLibraries(
                    targetRequestContext,
                    newFunctionLibrariesDataAfterCreation.getExternalId(),
                    newFunctionLibrariesName,
                    prevFunctionLibrariesData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    functionLibrariesModel.getBundledModel()
                );
            }

            // Confirms the artifact on the target and refreshes its external id and modification
            // date.
            newFunctionLibrariesData = getArtifactData(
                targetAgent,
                targetPackage,
                newFunctionLibrariesId,
                TrackedObjectType.CPI_FUNCTION_LIBRARIES
            );

            if (newFunctionLibrariesData == null) {
                throw new ApplicationException(
                    String.format("Couldn't find function libraries collection %s", newFunctionLibrariesId)
                );
            }

            //deploy function libraries if necessary
            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                // Deployment depends only on the target landscape item's deploy-after-transport
                // setting.
                cpiFunctionLibrariesClient.deployFunctionLibraries(
                    targetRequestContext,
                    targetPackage.getExternalId(),
                    newFunctionLibrariesData.getExternalId(),
                    newFunctionLibrariesData.getTechnicalName()
                );
            }

            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newFunctionLibrariesData.getModificationDate());
            targetTransportItem.setObjectName(newFunctionLibrariesData.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(
                new TransportedCpiObject(
                    newFunctionLibrariesId,
                    targetPackage.getTechnicalName(),
                    TrackedObjectType.CPI_FUNCTION_LIBRARIES
                )
            );
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(cpiEntityIsLockedException, objectTransportContext, targetPackage.getTechnicalName(), newFunctionLibrariesId);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Transports one imported archives artifact. The model comes from the prev object's stored
     * archive and is renamed when ids differ. The target is updated, or created and then updated,
     * read back, optionally deployed and recorded, in the same way as script collections.
     */
    private void transportImportedArchives(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        String newImportedArchivesId,
        String newImportedArchivesName,
        String ticketInfo,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {

        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject prevImportedArchives = objectTransportContext.getPrevTrackedObject();

            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            BlobStoreEntry importedArchivesBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevImportedArchives.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevImportedArchives.getOrganizationId(),
                false
            );

            byte[] model = importedArchivesBlobStoreEntry.getDecompressedPayload();

            String prevImportedArchivesId = prevImportedArchives.getName();

            CpiIntegrationObjectData prevImportedArchivesData = getArtifactData(
                prevAgent,
                prevPackage,
                prevImportedArchivesId,
                TrackedObjectType.CPI_IMPORTED_ARCHIVES
            );
            Assert.notNull(prevImportedArchivesData, "Couldn't find prev imported archives " + prevImportedArchivesId);

            CpiIntegrationObjectData newImportedArchivesData = getArtifactData(
                targetAgent,
                targetPackage,
                newImportedArchivesId,
                TrackedObjectType.CPI_IMPORTED_ARCHIVES
            );

            // Only ids and names are replaced; no external resource references are rewritten for
            // this type.
            CpiImportedArchivesModel importedArchivesModel = CpiImportedArchivesModel.create(prevImportedArchivesId, model);
            if (!prevImportedArchivesId.equals(newImportedArchivesId)) {
                importedArchivesModel.replacePartsOfImportedArchivesIfNeeds(prevImportedArchivesId, newImportedArchivesId, newImportedArchivesName);
            }

            if (newImportedArchivesData != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem,
                    targetAgent,
                    newImportedArchivesId,
                    TrackedObjectType.CPI_IMPORTED_ARCHIVES,
                    batchMode
                );
                updateImportedArchives(
                    targetRequestContext,
                    newImportedArchivesData.getExternalId(),
                    newImportedArchivesName,
                    prevImportedArchivesData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    importedArchivesModel.getBundledModel()
                );
            } else {
                // Unlike the other artifact types here, the create request already carries the
                // bundled model. The update right after creation sends it again, together with the
                // ticket text.
                CreateImportedArchivesRequest createImportedArchivesRequest =
                    CreateImportedArchivesRequest.builder()
                        .id(newImportedArchivesId)
                        .name(newImportedArchivesName)
                        .description(prevImportedArchivesData.getDescription())
                        .packageExternalId(targetPackage.getExternalId())
                        .packageTechnicalName(targetPackage.getTechnicalName())
                        .bundledModel(importedArchivesModel.getBundledModel())
                        .build();

                // After create, the artifact is read back to get the external id the update needs.
                cpiImportedArchivesClient.createImportedArchives(targetRequestContext, createImportedArchivesRequest);
                CpiIntegrationObjectData newImportedArchivesDataAfterCreation = getArtifactData(
                    targetAgent,
                    targetPackage,
                    newImportedArchivesId,
                    TrackedObjectType.CPI_IMPORTED_ARCHIVES
                );
                // The follow-up update is also the only place where the ticket text reaches a
                // newly created artifact.
                updateImportedArchives(
                    targetRequestContext,
                    newImportedArchivesDataAfterCreation.getExternalId(),
                    newImportedArchivesName,
                    prevImportedArchivesData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    importedArchivesModel.getBundledModel()
                );
            }

            newImportedArchivesData = getArtifactData(
                targetAgent,
                targetPackage,
                newImportedArchivesId,
                TrackedObjectType.CPI_IMPORTED_ARCHIVES
            );

            if (newImportedArchivesData == null) {
                throw new ApplicationException(
                    String.format("Couldn't find imported archives collection %s", newImportedArchivesId)
                );
            }

            //deploy imported archives if necessary
            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                // Deployment is controlled by the target landscape item, as for the other types.
                cpiImportedArchivesClient.deployImportedArchives(
                    targetRequestContext,
                    targetPackage.getExternalId(),
                    newImportedArchivesData.getExternalId(),
                    newImportedArchivesData.getTechnicalName()
                );
            }

            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newImportedArchivesData.getModificationDate());
            targetTransportItem.setObjectName(newImportedArchivesData.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(
                new TransportedCpiObject(
                    newImportedArchivesId,
                    targetPackage.getTechnicalName(),
                    TrackedObjectType.CPI_IMPORTED_ARCHIVES
                )
            );
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(cpiEntityIsLockedException, objectTransportContext, targetPackage.getTechnicalName(), newImportedArchivesId);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Transports one message mapping. External resources are handled as for function libraries,
     * and create or update as for the other artifact types. Creation is retried once when the
     * target rejects it with a message containing "meta info file not found". The retry sends a
     * create request that carries the model with its meta-info file removed, with no separate
     * update.
     */
    private void transportCpiMessageMapping(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        LandscapeItem prevLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem,
        String newCpiMessageMappingId,
        String newCpiMessageMappingName,
        String ticketInfo,
        ObjectTransportContext objectTransportContext,
        Landscape landscape,
        boolean batchMode
    ) {

        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject prevCpiMessageMapping = objectTransportContext.getPrevTrackedObject();

            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            BlobStoreEntry cpiMessageMappingBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevCpiMessageMapping.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevCpiMessageMapping.getOrganizationId(),
                false
            );

            byte[] model = cpiMessageMappingBlobStoreEntry.getDecompressedPayload();
            String prevCpiMessageMappingId = prevCpiMessageMapping.getName();

            CpiIntegrationObjectData prevCpiMessageMappingData = getArtifactData(
                prevAgent,
                prevPackage,
                prevCpiMessageMappingId,
                TrackedObjectType.CPI_MESSAGE_MAPPING
            );
            Assert.notNull(prevCpiMessageMappingData, "Couldn't find prev cpi message mapping" + prevCpiMessageMappingId);

            CpiIntegrationObjectData newCpiMessageMappingData = getArtifactData(
                targetAgent,
                targetPackage,
                newCpiMessageMappingId,
                TrackedObjectType.CPI_MESSAGE_MAPPING
            );

            // External resources come from the source object and are rewritten for the target and
            // prev landscape items together with, or without, renaming.
            List<TrackedObject> externalResourcesFromSourceObject = getExternalResources(sourceTransportItem.getTrackedObject(), batchMode);

            // Example: ids "A" and "B" give renaming plus resource replacement. Equal ids with no
            // external resources leave the model unchanged.
            CpiMessageMappingModel cpiMessageMappingModel = CpiMessageMappingModel.create(prevCpiMessageMappingId, model);
            if (!prevCpiMessageMappingId.equals(newCpiMessageMappingId)) {
                List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList = new ArrayList<>();
                CpiObjectModelFactory.enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
                    referenceResourcesReplacementInfoList,
                    externalResourcesFromSourceObject,
                    landscape,
                    targetLandscapeItem,
                    prevLandscapeItem
                );
                cpiMessageMappingModel.replacePartsOfCpiMessageMappingIfNeeds(
                    prevCpiMessageMappingId,
                    newCpiMessageMappingId,
                    newCpiMessageMappingName,
                    referenceResourcesReplacementInfoList
                );
            } else if (!externalResourcesFromSourceObject.isEmpty()) {
                List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList = new ArrayList<>();
                CpiObjectModelFactory.enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
                    referenceResourcesReplacementInfoList,
                    externalResourcesFromSourceObject,
                    landscape,
                    targetLandscapeItem,
                    prevLandscapeItem
                );
                cpiMessageMappingModel.replaceResourcesInfoIfNeeds(referenceResourcesReplacementInfoList);
            }

            if (newCpiMessageMappingData != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem,
                    targetAgent,
                    newCpiMessageMappingId,
                    TrackedObjectType.CPI_MESSAGE_MAPPING,
                    batchMode
                );
                updateMessageMapping(
                    targetRequestContext,
                    newCpiMessageMappingData.getExternalId(),
                    newCpiMessageMappingName,
                    prevCpiMessageMappingData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    cpiMessageMappingModel.getBundledModel()
                );
            } else {
                // The first create attempt carries only metadata; the model follows in
                // updateMessageMapping.
                CreateMessageMappingRequest createMessageMappingRequest =
                    CreateMessageMappingRequest.builder()
                        .id(newCpiMessageMappingId)
                        .name(newCpiMessageMappingName)
                        .description(prevCpiMessageMappingData.getDescription())
                        .packageExternalId(targetPackage.getExternalId())
                        .packageTechnicalName(targetPackage.getTechnicalName())
                        .build();

                // The first create and its follow-up update sit in one try block, so the meta-info
                // error can come from either call.
                try {
                    cpiMessageMappingClient.createMessageMapping(targetRequestContext, createMessageMappingRequest);
                    CpiIntegrationObjectData newCpiMessageMappingDataAfterCreation = getArtifactData(
                        targetAgent,
                        targetPackage,
                        newCpiMessageMappingId,
                        TrackedObjectType.CPI_MESSAGE_MAPPING
                    );

                    updateMessageMapping(
                        targetRequestContext,
                        newCpiMessageMappingDataAfterCreation.getExternalId(),
                        newCpiMessageMappingName,
                        prevCpiMessageMappingData.getDescription(),
                        targetPackage,
                        ticketInfo,
                        cpiMessageMappingModel.getBundledModel()
                    );
                } catch (Exception ex) {
                    // Only that specific message triggers the retry. A null message or any other
                    // error is rethrown and reaches the outer handlers.
                    if (ex.getMessage() == null || !ex.getMessage().contains("meta info file not found")) {
                        throw ex;
                    }
                    log.warn(
                        "Meta info file not found exception occurred during transport the cpi message mapping with name: {} from {} agent: {} to {} agent: {}",
                        prevCpiMessageMappingId,
                        prevAgent.getDeserializedAdditionalData().getCloudPlatformType(),
                        prevAgent.getSystemId(),
                        targetAgent.getDeserializedAdditionalData().getCloudPlatformType(),
                        targetAgent.getSystemId()
                    );
                    // The retry strips the meta-info file from the model and sends the whole model
                    // in the create request. If the first create had already succeeded, this
                    // second create targets an artifact that may already exist.
                    cpiMessageMappingModel.deleteMetaInfoFile();
                    createMessageMappingRequest.setBundledModel(cpiMessageMappingModel.getBundledModel());
                    cpiMessageMappingClient.createMessageMapping(targetRequestContext, createMessageMappingRequest);
                }
            }

            // Read back after either path to confirm the artifact and refresh its external id and
            // modification date.
            newCpiMessageMappingData = getArtifactData(
                targetAgent,
                targetPackage,
                newCpiMessageMappingId,
                TrackedObjectType.CPI_MESSAGE_MAPPING
            );

            if (newCpiMessageMappingData == null) {
                throw new ApplicationException(String.format("Couldn't find cpi message mapping %s", newCpiMessageMappingId));
            }

            //deploy cpi message mapping if necessary
            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                // Deployment, when configured on the target landscape item, uses the package and
                // artifact external ids only.
                cpiMessageMappingClient.deployMessageMapping(
                    targetRequestContext,
                    targetPackage.getExternalId(),
                    newCpiMessageMappingData.getExternalId()
                );
            }

            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newCpiMessageMappingData.getModificationDate());
            targetTransportItem.setObjectName(newCpiMessageMappingData.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(
                new TransportedCpiObject(
                    newCpiMessageMappingId,
                    targetPackage.getTechnicalName(),
                    TrackedObjectType.CPI_MESSAGE_MAPPING
                )
            );
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(cpiEntityIsLockedException, objectTransportContext, targetPackage.getTechnicalName(), newCpiMessageMappingId);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Uploads an iFlow model to the target package and returns the target artifact data read back
     * afterwards. It throws instead of returning null. The model comes from the prev iFlow's
     * stored archive. When the id changes, it is renamed and adjusted using the source payload's
     * message flows and the landscape naming rules. Otherwise only external resource references
     * are rewritten. Default values are then applied and the target artifact is updated or
     * created.
     */
    private CpiIntegrationObjectData createIFlow(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        TrackedObject prevIFlow,
        String newIFlowId,
        String newIFlowName,
        LandscapeItem targetLandscapeItem,
        LandscapeItem prevLandscapeItem,
        TransportItem targetTransportItem,
        Landscape landscape,
        TrackedObject sourceTrackedObject,
        boolean batchMode,
        String ticketInfo,
        DefaultValuesToApply defaultValuesToApply,
        ProgressLogger progressLogger
    ) {

        // The prev iFlow's name is its id on the prev system and the id the model is parsed under.
        String prevIFlowId = prevIFlow.getName();

        // Unlike the other artifact types, the archive and payload reads here pass the batchMode
        // flag instead of false.
        BlobStoreEntry cpiArtifactBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            prevIFlow.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
            prevIFlow.getOrganizationId(),
            batchMode
        );

        byte[] bundledModel = cpiArtifactBlobStoreEntry.getDecompressedPayload();
        // The prev artifact must exist; its description is carried over to the target.
        CpiIntegrationObjectData prevIflowData = getArtifactData(prevAgent, prevPackage, prevIFlowId, TrackedObjectType.CPI_IFLOW);
        Assert.notNull(prevIflowData, "Couldn't find prev integration flow " + prevIFlowId);
        // Null selects the create branch further down.
        CpiIntegrationObjectData newIflowData = getArtifactData(targetAgent, targetPackage, newIFlowId, TrackedObjectType.CPI_IFLOW);

        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        // Resources referenced by the source iFlow, rewritten for the target and prev landscape
        // items in both branches below.
        List<TrackedObject> externalResourcesFromSourceIFlow = getExternalResources(sourceTrackedObject, batchMode);

        // Example of the branches: ids "A" and "B" give full replacement. Equal ids with some
        // external resources give resource replacement only. Equal ids with none leave the model
        // untouched apart from default values.
        IFlowModel iFlowModel = IFlowModel.create(prevIFlowId, bundledModel);
        if (!prevIFlowId.equals(newIFlowId)) {
            // The source object's stored payload is read only on the rename path. It is parsed
            // into a message-flow-id-to-URL map for the replacement.
            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(
                sourceTrackedObject.getPayloadId(),
                sourceTrackedObject.getOrganizationId(),
                batchMode
            );
            // The replacement parameters take the model's current technical name and the new id
            // and name, run with normal data. Two flags are passed: whether the target is not the
            // landscape's source landscape item, and whether the landscape is not binary. The
            // landscape's common name-mapping rules and the target landscape item are passed as
            // well.
            IFlowModelParser.IFlowModelReplacementParameters parameters = new IFlowModelParser.IFlowModelReplacementParameters(
                false,
                iFlowModel.getTechnicalName(),
                newIFlowId,
                newIFlowName,
                TestCaseRunningMode.RUN_WITH_NORMAL_DATA,
                !targetLandscapeItem.getId().equals(landscape.getSourceLandscapeItem().getId()),
                !landscape.isBinary(),
                landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules(),
                IFlowModelParser.parseMessageFlowIdToUrlMap(payload.getDecompressedPayload()),
                targetLandscapeItem
            );
            // Replacement entries for external resources are added into the parameters' own list,
            // so the single replacePartsOfIFlowIfNeeds call applies both renaming and resource
            // changes.
            CpiObjectModelFactory.enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
                parameters.getReferenceResourcesReplacementInfoList(),
                externalResourcesFromSourceIFlow,
                landscape,
                targetLandscapeItem,
                prevLandscapeItem
            );
            IFlowModelParser.replacePartsOfIFlowIfNeeds(iFlowModel, parameters);
        } else if (!externalResourcesFromSourceIFlow.isEmpty()) {
            // Default-constructed parameters serve here only as a holder for the replacement list;
            // the model is changed through replaceResourcesInfoIfNeeds.
            IFlowModelParser.IFlowModelReplacementParameters parameters = new IFlowModelParser.IFlowModelReplacementParameters();
            CpiObjectModelFactory.enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
                parameters.getReferenceResourcesReplacementInfoList(),
                externalResourcesFromSourceIFlow,
                landscape,
                targetLandscapeItem,
                prevLandscapeItem
            );
            iFlowModel.replaceResourcesInfoIfNeeds(parameters.getReferenceResourcesReplacementInfoList());
        }

        // Default values are applied after renaming, on the final model, whichever branch ran.
        // With DefaultValuesToApply.NONE this step is expected to leave the model as is.
        iFlowDefaultValuesUpdater.updateDefaultValuesIfNecessary(
            iFlowModel,
            defaultValuesToApply,
            targetAgent,
            progressLogger
        );

        //create or update integration flow
        if (newIflowData != null) {
            saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                targetTransportItem,
                targetAgent,
                newIFlowId,
                TrackedObjectType.CPI_IFLOW,
                batchMode
            );
            updateIFlow(
                targetRequestContext,
                newIflowData.getExternalId(),
                newIFlowName,
                prevIflowData.getDescription(),
                targetPackage,
                ticketInfo,
                sourceTrackedObject.getDeserializedAdditionalData().getAdditionalAttributes(),
                iFlowModel.getBundledModel()
            );
        } else {
            // Create carries metadata and the source object's additional attributes but no model.
            // The model is uploaded by the update that follows, once the external id is known.
            CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                .id(newIFlowId)
                .name(newIFlowName)
                .description(prevIflowData.getDescription())
                .packageExternalId(targetPackage.getExternalId())
                .packageTechnicalName(targetPackage.getTechnicalName())
                .additionalAttrs(sourceTrackedObject.getDeserializedAdditionalData().getAdditionalAttributes())
                .build();

            // The create result is not used; the artifact is read back to get its external id.
            cpiIntegrationFlowClient.createIFlow(targetRequestContext, createIFlowRequest);
            CpiIntegrationObjectData newIflowDataAfterCreation = getArtifactData(
                targetAgent,
                targetPackage,
                newIFlowId,
                TrackedObjectType.CPI_IFLOW
            );
            // Same update as the existing-artifact branch: prev description, ticket text, source
            // attributes and the prepared model.
            updateIFlow(
                targetRequestContext,
                newIflowDataAfterCreation.getExternalId(),
                newIFlowName,
                prevIflowData.getDescription(),
                targetPackage,
                ticketInfo,
                sourceTrackedObject.getDeserializedAdditionalData().getAdditionalAttributes(),
                iFlowModel.getBundledModel()
            );
        }

        // Final read-back gives the caller fresh data for deployment and the target item update; a
        // missing artifact is an error.
        newIflowData = getArtifactData(targetAgent, targetPackage, newIFlowId, TrackedObjectType.CPI_IFLOW);
        if (newIflowData == null) {
            throw new ApplicationException(String.format("Couldn't find integration flow %s", newIFlowId));
        }
        return newIflowData;
    }

    /**
     * Patches only default values into an iFlow that already exists on the target. It starts from
     * the bundled model captured for the target tracked object, not from the prev system. It
     * returns null without any remote write when no model was captured or when the updater reports
     * no change. Otherwise it uploads the patched model, keeping the target's own name,
     * description and attributes, and returns the artifact read back.
     */
    private CpiIntegrationObjectData updateIFlowDefaultValuesIfChanged(
        Agent targetAgent,
        IntegrationPackage targetPackage,
        TransportItem targetTransportItem,
        String newIFlowId,
        DefaultValuesToApply defaultValuesToApply,
        RequestContext targetRequestContext,
        TransportProcess transportProcess,
        String ticketInfo,
        boolean batchMode
    ) {
        // The target item's tracked object may be absent; then there is no archive id and the
        // blank check below stops the method.
        TrackedObject targetTrackedObject = targetTransportItem.getTrackedObject();
        String cpiArtifactArchiveId = targetTrackedObject != null
            ? targetTrackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId()
            : null;

        // Without a captured model the defaults cannot be patched. This is logged as progress, not
        // treated as an error, and the null result makes the caller skip the model-upload part of
        // deployment.
        if (StringUtils.isBlank(cpiArtifactArchiveId)) {
            transportProcess.logProgress(
                String.format("Default values of IFlow %s can't be updated because its bundled model was not captured on the target system", newIFlowId)
            );
            return null;
        }

        // Reads the captured archive from the target tracked object's organization.
        BlobStoreEntry cpiArtifactBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            cpiArtifactArchiveId,
            targetTrackedObject.getOrganizationId(),
            batchMode
        );

        // The model is parsed under the new iFlow id, which is its id on the target.
        IFlowModel iFlowModel = IFlowModel.create(newIFlowId, cpiArtifactBlobStoreEntry.getDecompressedPayload());
        // The updater's false result means the model already has the requested defaults, so
        // nothing is uploaded and null is returned.
        if (!iFlowDefaultValuesUpdater.updateDefaultValuesIfNecessary(
            iFlowModel,
            defaultValuesToApply,
            targetAgent,
            transportProcess
        )) {
            return null;
        }

        // The live target artifact supplies the external id and the existing displayed name and
        // description used in the update.
        CpiIntegrationObjectData targetIFlowData = getArtifactData(targetAgent, targetPackage, newIFlowId, TrackedObjectType.CPI_IFLOW);
        if (targetIFlowData == null) {
            throw new ApplicationException(String.format("Couldn't find integration flow %s", newIFlowId));
        }

        // Only the model changes; name, description and additional attributes are those already on
        // the target, plus the current ticket text.
        updateIFlow(
            targetRequestContext,
            targetIFlowData.getExternalId(),
            targetIFlowData.getDisplayedName(),
            targetIFlowData.getDescription(),
            targetPackage,
            ticketInfo,
            targetTrackedObject.getDeserializedAdditionalData().getAdditionalAttributes(),
            iFlowModel.getBundledModel()
        );

        // Read back after the upload so the caller gets current data, as createIFlow does.
        return getArtifactData(targetAgent, targetPackage, newIFlowId, TrackedObjectType.CPI_IFLOW);
    }

    /**
     * Looks up the same source package on two systems under landscape-specific technical names.
     * The prev name is derived with the prev landscape item and the target name with the target
     * landscape item. Either element of the pair is null when that system has no such package. The
     * caller stores the pair only when the prev element is present.
     */
    private Pair<IntegrationPackage, IntegrationPackage> getPrevAndTargetPackage(
        Agent prevAgent,
        Agent targetAgent,
        String sourcePackageTechnicalName,
        LandscapeItem prevLandscapeItem,
        LandscapeItem targetLandscapeItem,
        Landscape landscape
    ) {
        RequestContext prevRequestContext = requestContextCreationService.createRequestContext(prevAgent);
        // The name passed is not the source name itself but the name createNewTechnicalName
        // derives for the prev landscape item, with the configure-only flag false.
        IntegrationPackage prevIntegrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
            prevRequestContext,
            CpiTransportConfigurationUtils.createNewTechnicalName(sourcePackageTechnicalName, prevLandscapeItem, TrackedObjectType.PACKAGE, false, landscape),
            false
        );

        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        // Same derivation for the target landscape item, queried on the target system.
        IntegrationPackage targetIntegrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
            targetRequestContext,
            CpiTransportConfigurationUtils.createNewTechnicalName(sourcePackageTechnicalName, targetLandscapeItem, TrackedObjectType.PACKAGE, false, landscape),
            false
        );

        return new ImmutablePair<>(prevIntegrationPackage, targetIntegrationPackage);
    }

    /**
     * Loads the model currently on the target system for the given id. The target tracked object
     * is looked up with the second argument false (getIFlowBpmnPayload passes true for the
     * imported version). The result is empty when the factory finds nothing to load.
     */
    private Optional<CpiObjectModel> getExistingCpiObjectModel(
        TransportEntitiesContext transportEntitiesContext,
        String newCpiObjectId,
        boolean batchMode
    ) {
        TrackedObject targetTrackedObject = transportEntitiesContext.findTargetTrackedObject(newCpiObjectId, false, batchMode);
        return cpiObjectModelFactory.loadFromTargetSystem(transportEntitiesContext, targetTrackedObject, newCpiObjectId);
    }

    /**
     * Method object that builds the transport context for a target item and checks that the item
     * is a CPI iFlow transport. It also derives the iFlow's target technical and displayed names.
     * invoke() must be called before the getters, which otherwise return null.
     */
    private class GetTransportEntitiesContextAndNewIFlowMetadata {
        private String targetTransportItemId;
        private String organizationId;
        /**
         * Both result fields are null until invoke() has run.
         */
        private TransportEntitiesContext transportEntitiesContext;
        private TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName;

        public GetTransportEntitiesContextAndNewIFlowMetadata(String targetTransportItemId, String organizationId) {
            this.targetTransportItemId = targetTransportItemId;
            this.organizationId = organizationId;
        }

        public TransportEntitiesContext getTransportEntitiesContext() {
            return transportEntitiesContext;
        }

        public TechnicalNameAndDisplayedName getNewTechnicalNameAndNewDisplayedName() {
            return newTechnicalNameAndNewDisplayedName;
        }

        /**
         * Fills both results and returns this so the caller can chain the getters. It throws
         * before computing names when the target agent is not on the CPI platform or the source
         * object is not an iFlow.
         */
        public GetTransportEntitiesContextAndNewIFlowMetadata invoke() {
            // The context is created for the given organization with the third argument false.
            transportEntitiesContext = transportEntitiesContextFactory.create(targetTransportItemId, organizationId, false);
            // Only the CPI platform is accepted, because the names and models below are built with
            // the CPI helpers.
            if (!Platform.CPI.equals(transportEntitiesContext.getTargetAgent().getPlatform())) {
                throw new ApplicationException(String.format("CPI platform was expected but %s was received", transportEntitiesContext.getTargetAgent().getPlatform()));
            }
            TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
            // Only iFlow transports have a BPMN payload to return.
            if (!TrackedObjectType.CPI_IFLOW.equals(sourceTrackedObject.getObjectType())) {
                throw new ApplicationException(String.format("CPI_IFLOW was expected but %s was received", sourceTrackedObject.getObjectType()));
            }
            Landscape landscape = transportEntitiesContext.getLandscape();
            // Uses the same name derivation as processCpiObjects: source names, target landscape
            // item, type and configure-only flag. The result matches the id the iFlow has, or will
            // have, on the target.
            newTechnicalNameAndNewDisplayedName = CpiTransportConfigurationUtils.getNewTechnicalNameAndNewDisplayedName(
                sourceTrackedObject.getName(),
                sourceTrackedObject.getDisplayedName(),
                transportEntitiesContext.getTargetLandscapeItem(),
                sourceTrackedObject.getObjectType(),
                sourceTrackedObject.isConfigureOnlyContent(),
                landscape
            );
            return this;
        }
    }
}
