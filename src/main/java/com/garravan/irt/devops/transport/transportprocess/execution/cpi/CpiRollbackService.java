/*
 * Rolls back the objects a transport placed on a target CPI tenant, restoring each one to the
 * tracked state it had before the import, or deleting it when the import had created it. rollback
 * filters and validates the target transport items, groups them by type, looks up their packages
 * on the target, and walks the types in a fixed order, sending each item to a type-specific
 * method. When the transport imported only iFlow configurations, it reapplies the earlier
 * configuration instead. Per-item outcome is kept in the ObjectTransportContext held by the
 * TransportProcess, and failures are caught per item, so one failing item marks only itself
 * SKIPPED.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.garravan.integration.common.entity.RequestContext;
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
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateFunctionLibrariesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateImportedArchivesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateMessageMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateScriptCollectionRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateValueMappingRequest;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.facade.SecurityContentObjectsServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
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
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiIFlowTransportConfigurationService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TicketInformationCreator;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.CpiObjectImportExecutionValidator;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.CpiObjectRollbackExecutionValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.ObjectMapper;

@Slf4j
@Service
public class CpiRollbackService extends AbstractCpiTransportService {

    /**
     * Used only by applyIFlowConfiguration to load the stored external configuration of the iFlow
     * state being restored; unlike most collaborators it is not passed to the superclass.
     */
    private final IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade;
    /**
     * Traces progress for each item in the finally block of processCpiObjects; the same instance
     * is also handed to the superclass.
     */
    private final TransportProgressTracer transportProgressTracer;
    /**
     * Deletes or updates partner directory parameters on the target in
     * updateOrDeletePartnerDirectoryParameter; the superclass receives it too.
     */
    private final PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade;
    /**
     * Builds the comment attached to restored package artifacts from the transport, the state
     * being restored, the landscape, the package and the agent; kept only here.
     */
    private final TicketInformationCreator ticketInformationCreator;
    /**
     * Finds the configuration tracked object belonging to an iFlow state, used in
     * applyIFlowConfiguration; also passed to the superclass.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;
    /**
     * Decides whether an iFlow configuration rollback may start and handles a missing security
     * content credential; kept only here.
     */
    private final CpiObjectRollbackExecutionValidator cpiObjectRollbackExecutionValidator;
    /**
     * Uploads external configuration when it differs from the target; its boolean result decides
     * deployment and the configuration-only status.
     */
    private final IFlowConfigurationProcessor iFlowConfigurationProcessor;

    /**
     * Spring injects every collaborator. Most go straight to AbstractCpiTransportService, and only
     * the seven fields above are kept here, four of which the superclass also receives. The
     * qualifier pins the JSON ObjectMapper to the bean named jsonObjectMapper.
     */
    public CpiRollbackService(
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
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        CpiIntegrationFlowClient cpiIntegrationFlowClient,
        CpiValueMappingClient cpiValueMappingClient,
        CpiScriptCollectionClient cpiScriptCollectionClient,
        CpiMessageMappingClient cpiMessageMappingClient,
        CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader,
        IntegrationPackageClient integrationPackageClient,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        TrackedObjectDao trackedObjectDao,
        CpiRuntimeArtifactClient cpiRuntimeArtifactClient,
        IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade,
        TransportProgressTracer transportProgressTracer,
        TargetTransportItemHandler targetTransportItemHandler,
        CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
        IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient,
        CustomTagsConfigurationClient customTagsConfigurationClient,
        RequestContextCreationService requestContextCreationService,
        TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade,
        SecurityContentObjectsServiceFacade securityContentObjectsServiceFacade,
        PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade,
        TicketInformationCreator ticketInformationCreator,
        TrackedObjectSearchService trackedObjectSearchService,
        CpiObjectRollbackExecutionValidator cpiObjectRollbackExecutionValidator,
        CpiSecurityContentReferenceService cpiSecurityContentReferenceService,
        CpiIFlowTransportConfigurationService cpiIFlowTransportConfigurationService,
        TransportEntitiesContextFactory transportEntitiesContextFactory,
        CpiObjectModelFactory cpiObjectModelFactory,
        CpiImportedArchivesClient cpiImportedArchivesClient,
        CpiObjectImportExecutionValidator cpiObjectImportExecutionValidator,
        IFlowConfigurationProcessor iFlowConfigurationProcessor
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
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.iFlowConfigurationRetrieverFacade = iFlowConfigurationRetrieverFacade;
        this.transportProgressTracer = transportProgressTracer;
        this.partnerDirectoryParametersServiceFacade = partnerDirectoryParametersServiceFacade;
        this.ticketInformationCreator = ticketInformationCreator;
        this.cpiObjectRollbackExecutionValidator = cpiObjectRollbackExecutionValidator;
        this.iFlowConfigurationProcessor = iFlowConfigurationProcessor;
    }

    /**
     * Database work done through Spring's transaction manager during this call shares one
     * transaction. Calls to the target tenant are remote and are not undone if that transaction
     * rolls back. Per-item exceptions are caught lower down and never leave this method, so they
     * do not by themselves make Spring roll the transaction back. Returns the objects that were
     * created on, or deleted from, the target.
     */
    @Transactional
    public List<TransportedCpiObject> rollback(TransportProcess transportProcess) {
        // The start request carries all inputs: the target agent, the transport, the target
        // landscape item and the target transport items whose import is being undone.
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        Transport transport = startTransportProcessRequest.getTransport();
        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();

        List<TransportItem> targetTransportItems = startTransportProcessRequest.getTargetTransportItems();

        // saving of previous versions of object
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap = new HashMap<>();

        // The same map instance goes to this filter, to the whole-list validation and to each
        // per-item validation, so whatever the handler records under a key in the first call is
        // visible to the later ones. Only items the handler keeps here are grouped and rolled
        // back.
        List<TransportItem> targetTransportItemsWithTrackedObjects = targetTransportItemHandler.filterTargetTransportItemsThatHaveTrackedObjectsAndCanBeRolledBack(
            targetTransportItems,
            targetAgent,
            previousVersionsOfTrackedObjectsMap,
            startTransportProcessRequest.isUseBatchSqlSession()
        );

        // groupingBy creates a key only for types that have items; processCpiObjects treats a
        // missing key as empty. Each list keeps the filtered order, so items of one type are
        // rolled back in the order the handler returned them.
        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems = targetTransportItemsWithTrackedObjects
            .stream()
            .collect(Collectors.groupingBy(TransportItem::getTrackedObjectType));

        List<TransportedCpiObject> revertedCpiObjects = new ArrayList<>();
        // The whole batch is validated before anything on the target is touched. On false, the
        // empty list is returned before a request context is even created, so no remote call is
        // made.
        boolean isValid = targetTransportItemHandler.validateTargetTransportItemsBeforeRollback(
            targetTransportItemsWithTrackedObjects,
            transportProcess,
            previousVersionsOfTrackedObjectsMap
        );
        if (!isValid) {
            return revertedCpiObjects;
        }
        // One request context for the target agent serves the package lookups below; the
        // per-object methods create their own contexts from the same agent.
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        // This flag selects between rolling back whole objects and reapplying only iFlow
        // configuration; exactly one of the two branches runs.
        if (!transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {
            // Items without a TrackedObject don't contribute a package name
            Set<String> technicalPackageNames = targetTransportItems
                .stream()
                .filter(transportItem -> transportItem.getTrackedObject() != null)
                .map(transportItem -> !TrackedObjectType.PACKAGE.equals(transportItem.getTrackedObject().getObjectType()) ? transportItem.getTrackedObject().getSwcName() : transportItem.getTrackedObject().getName())
                .collect(Collectors.toSet());
            // Each distinct technical name is looked up once on the target. PACKAGE items
            // contribute their own name, and other items their swcName, so a package item named
            // "Orders" and an iFlow whose swcName is "Orders" share one lookup. Null results are
            // dropped, so items whose package no longer exists get no entry and are skipped later
            // with "Couldn't find package". The names come from all target items, not only the
            // filtered ones.
            Map<String, IntegrationPackage> packageTechnicalNameToPackage = technicalPackageNames.stream()
                .map(technicalPackageName -> integrationPackageClient.getIntegrationPackageByTechnicalName(
                    targetRequestContext,
                    technicalPackageName,
                    false
                    )
                )
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(IntegrationPackage::getTechnicalName, Function.identity()));

            // The iteration order comes from TrackedObjectType and decides which types are rolled
            // back before others; each type is handled in full before the next starts.
            for (TrackedObjectType trackedObjectType : TrackedObjectType.getCpiTypesAllowedForTransportWithPackageLast()) {
                // TPM objects get one progress line each and are otherwise left alone. No status
                // or error is set on their contexts here.
                if (TrackedObjectType.isTpmObject(trackedObjectType)) {
                    List<TransportItem> transportItems = trackedObjectTypeToTransportItems.getOrDefault(trackedObjectType, List.of());
                    for (TransportItem transportItem : transportItems) {
                        transportProcess.logProgress(String.format(
                            "Processing rollback of %s object '%s' was skipped because TPM objects do not support rollback",
                            trackedObjectType.getTitle(),
                            transportItem.getObjectDisplayedName()
                        ));
                    }
                } else {
                    // The call returns at once for a type with no grouped items, so looping over
                    // every allowed type costs nothing for absent ones.
                    processCpiObjects(
                        transportProcess,
                        trackedObjectTypeToTransportItems,
                        trackedObjectType,
                        revertedCpiObjects,
                        targetLandscapeItem,
                        targetAgent,
                        packageTechnicalNameToPackage,
                        previousVersionsOfTrackedObjectsMap
                    );
                }
            }
        } else {
            // The configuration-only path receives the filtered items and does its own package
            // lookups, so the package map above is not built in this branch.
            processIFlowConfiguration(transportProcess, targetTransportItemsWithTrackedObjects, revertedCpiObjects);
        }

        // Holds one TransportedCpiObject per item whose context ended in a created (or, on the
        // main path, deleted) status.
        return revertedCpiObjects;
    }

    /**
     * Rolls back every item of one type and records the outcome on each item's context. Per-item
     * failures are caught and turned into SKIPPED with the exception message. The progress tracer
     * runs for every item, whatever the outcome, and one summary line with the elapsed time closes
     * the type.
     */
    private void processCpiObjects(
        TransportProcess transportProcess,
        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems,
        TrackedObjectType trackedObjectType,
        List<TransportedCpiObject> transportedCpiObjects,
        LandscapeItem landscapeItem,
        Agent agent,
        Map<String, IntegrationPackage> packageTechnicalNameToPackage,
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap
    ) {
        // Read once and passed down to every DAO call so that all writes for this type use the
        // same SQL session mode.
        boolean batchMode = transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession();
        // Start time for the summary line after the loop.
        long methodProcessingStartTime = System.currentTimeMillis();

        // get rather than getOrDefault: a type without items yields null, which the isEmpty check
        // below treats the same as an empty list.
        List<TransportItem> transportItems = trackedObjectTypeToTransportItems.get(trackedObjectType);

        if (CollectionUtils.isEmpty(transportItems)) {
            return;
        }
        transportProcess.logProgress(String.format("Processing rollback of %d %s objects", transportItems.size(), trackedObjectType.getTitle()));

        // An index loop rather than for-each, so the 1-based position can appear in the log, for
        // example "2/5: processing rollback for ..." for the second of five items.
        for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < transportItems.size(); indexOfTransportItemInTheList++) {
            long iterationStartTime = System.currentTimeMillis();
            TransportItem transportItem = transportItems.get(indexOfTransportItemInTheList);
            // Declared outside the try so that catch and finally can see them. If the lookup below
            // throws, the context stays null, and the catch can only log.
            ObjectTransportContext objectTransportContext = null;
            IntegrationPackage integrationPackage = null;
            try {
                objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(transportItem.getId());
                // Throws when this item may not be rolled back; the exception lands in the catch,
                // which marks the context SKIPPED with its message.
                targetTransportItemHandler.validateTargetTransportItemBeforeRollback(objectTransportContext, transportItem, previousVersionsOfTrackedObjectsMap);

                transportProcess.logProgress(
                    String.format(
                        "%d/%d: processing rollback for %s %s (%s)",
                        indexOfTransportItemInTheList + 1,
                        transportItems.size(),
                        trackedObjectType.getTitle(),
                        transportItem.getTrackedObject().getName(),
                        transportItem.getTrackedObject().getDisplayedName()
                    )
                );
                // Called after the progress line and before any remote work, and again once the
                // whole type is done.
                transportProcess.syncResult();

                // A context already marked SKIPPED only gets its transport item persisted.
                // continue inside try still runs the finally block, so the item is traced like any
                // other.
                if (TransportProcessStatus.SKIPPED.equals(objectTransportContext.getStatus())) {
                    transportDao.updateTransportItem(transportItem, batchMode);
                    continue;
                }

                // For these two item statuses nothing on the target is changed: the context is
                // linked to the item id and its status is left as it is.
                if (Arrays.asList(
                    TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
                    TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT
                ).contains(transportItem.getStatus())) {
                    objectTransportContext.setTransportItemId(transportItem.getId());
                    continue;
                }

                // Stays empty for partner directory and security content objects, and for any item
                // with no state to restore.
                String rollbackComment = "";
                // Partner directory and security content objects are not tied to an integration
                // package, so they skip the package lookup, and integrationPackage stays null for
                // them.
                if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(trackedObjectType)) {
                    TrackedObject currentStateOfTrackedObject = transportItem.getTrackedObject();
                    // A package is its own package, so it is looked up by name. Any other artifact
                    // is looked up by its swcName. For example, an iFlow with swcName "Orders"
                    // uses the "Orders" entry of the map.
                    String packageTechnicalName = TrackedObjectType.PACKAGE.equals(currentStateOfTrackedObject.getObjectType()) ? currentStateOfTrackedObject.getName() : currentStateOfTrackedObject.getSwcName();
                    integrationPackage = packageTechnicalNameToPackage.get(packageTechnicalName);
                    // The package is missing on the target, so the item is skipped with a message
                    // and no remote call. The finally block still traces it.
                    if (integrationPackage == null) {
                        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                        objectTransportContext.setErrorMessage(String.format("Couldn't find package %s", packageTechnicalName));
                        continue;
                    }

                    Landscape landscape = transportProcess.getStartTransportProcessRequest().getTransport().getLandscape();
                    TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
                    // With no state to restore, the item will be deleted instead of updated, so no
                    // comment is built and rollbackComment stays "".
                    if (Objects.nonNull(trackedObjectForReverting)) {
                        rollbackComment = ticketInformationCreator.createTicketInformation(
                            transportProcess.getStartTransportProcessRequest().getTransport(),
                            trackedObjectForReverting,
                            landscape,
                            integrationPackage,
                            agent,
                            true
                        );
                    }
                }

                // Each handler catches its own exceptions and marks the context SKIPPED, so the
                // outer catch mainly sees validation failures and the default branch for an
                // unexpected type.
                switch (trackedObjectType) {
                    case PACKAGE:
                        rollbackTransportedPackage(
                            agent,
                            transportItem,
                            objectTransportContext,
                            transportProcess,
                            batchMode
                        );
                        break;
                    case CPI_IFLOW:
                        rollbackTransportedCpiIFlow(
                            agent,
                            integrationPackage,
                            landscapeItem,
                            transportItem,
                            objectTransportContext,
                            transportProcess,
                            batchMode,
                            rollbackComment
                        );
                        break;
                    case VALUE_MAPPING:
                    case SCRIPT_COLLECTION:
                    case CPI_MESSAGE_MAPPING:
                    case CPI_FUNCTION_LIBRARIES:
                    case CPI_IMPORTED_ARCHIVES:
                        rollbackTransportedCpiArtifact(
                            agent,
                            integrationPackage,
                            transportItem,
                            objectTransportContext,
                            trackedObjectType,
                            rollbackComment,
                            batchMode
                        );
                        break;
                    case BINARY_PARAMETER:
                    case STRING_PARAMETER:
                        rollbackCpiPartnerDirectoryParameter(
                            agent,
                            transportItem,
                            objectTransportContext,
                            trackedObjectType,
                            transportProcess,
                            batchMode
                        );
                        break;
                    case USER_CREDENTIALS:
                    case OAUTH2_CLIENT_CREDENTIALS:
                    case SECURE_PARAMETER:
                        rollbackSecurityContentObject(
                            agent,
                            transportItem,
                            objectTransportContext,
                            trackedObjectType,
                            batchMode
                        );
                        break;
                    default:
                        throw new ApplicationException("Unexpected object type: " + trackedObjectType);
                }

                // In this class only the iFlow handler sets the deployment flag, so this extra
                // progress line appears only for iFlows whose deployment was triggered.
                if (objectTransportContext.isDeploymentTriggered()) {
                    transportProcess.logProgress(
                        String.format(
                            "%d/%d: triggered deployment of %s %s (%s), version: %s",
                            indexOfTransportItemInTheList + 1,
                            transportItems.size(),
                            trackedObjectType.getTitle(),
                            transportItem.getTrackedObject().getName(),
                            transportItem.getTrackedObject().getDisplayedName(),
                            transportItem.getTrackedObject().getVersion()
                        )
                    );
                }
                // Only contexts that ended as created on, or deleted from, the target add their
                // transported object to the caller's list. The cast relies on the handlers having
                // stored a TransportedCpiObject.
                if (
                    objectTransportContext.getStatus().equals(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM)
                    || objectTransportContext.getStatus().equals(TransportProcessStatus.OBJECT_DELETED_FROM_THE_TARGET_SYSTEM)
                ) {
                    transportedCpiObjects.add((TransportedCpiObject) objectTransportContext.getTransportedObject());
                }
            } catch (Exception ex) {
                // Catches any failure for this one item so that the loop continues with the next.
                // The context is updated only if it was found before the failure.
                log.error("Rollback error: ", ex);
                if (objectTransportContext != null) {
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
                }
            } finally {
                // Runs on normal completion, on each continue and after the catch, so every item,
                // skipped ones included, gets one trace entry with its 1-based position and the
                // iteration start time.
                transportProgressTracer.traceRollbackProgressForItem(
                    transportProcess,
                    objectTransportContext,
                    indexOfTransportItemInTheList + 1,
                    transportItems.size(),
                    iterationStartTime
                );
            }
        }
        // The elapsed time covers the whole type: a start at 1000 ms and an end at 3500 ms logs
        // "completed in 2500 ms".
        transportProcess.logProgress(
            String.format(
                "Rollback process for %d %s objects is completed in %d ms",
                transportItems.size(),
                trackedObjectType.getTitle(),
                System.currentTimeMillis() - methodProcessingStartTime
            )
        );
        transportProcess.syncResult();
    }

    /**
     * Reapplies the configuration stored with the state being restored, for a transport that
     * imported only iFlow configuration. The iFlow artifact itself is never updated here.
     * Deployment depends on whether the configuration was uploaded. Items missing either the
     * current or the earlier tracked state are skipped with an error that is also written to the
     * transport item.
     */
    private void processIFlowConfiguration(TransportProcess transportProcess,
                                           List<TransportItem> targetTransportItems,
                                           List<TransportedCpiObject> transportedCpiObjects) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        boolean batchMode = startTransportProcessRequest.isUseBatchSqlSession();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        LandscapeItem landscapeItem = startTransportProcessRequest.getTargetLandscapeItem();
        // Caches target package lookups by technical name for this call. Since computeIfAbsent
        // stores nothing when the lookup returns null, a missing package is looked up again for
        // every item that names it.
        Map<String, IntegrationPackage> packageTechnicalNameToTargetPackageMap = new HashMap<>();
        for (TransportItem targetTransportItem : targetTransportItems) {
            TrackedObject currentStateOfIFlow = targetTransportItem.getTrackedObject();
            ObjectTransportContext objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());
            boolean possibleToStartRollback;

            // Without the current iFlow state there is nothing to compare against. The message
            // goes both onto the context and onto the transport item, the context is added to the
            // result items, and the item is persisted before moving on.
            if (currentStateOfIFlow == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                String errorMessage = "It is impossible to rollback IFlow configuration, because current state of IFlow wasn't found.";
                objectTransportContext.setErrorMessage(errorMessage);
                targetTransportItem.setErrorMessage(errorMessage);
                transportProcess.getResultItems().add(objectTransportContext);
                transportDao.updateTransportItem(targetTransportItem, batchMode);
                continue;
            }

            // Same handling when there is no earlier state to restore, because its configuration
            // is what gets reapplied.
            if (targetTransportItem.getTrackedObjectForReverting() == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                String errorMessage = "It is impossible to rollback IFlow configuration, because IFlow for reverting wasn't found.";
                objectTransportContext.setErrorMessage(errorMessage);
                targetTransportItem.setErrorMessage(errorMessage);
                transportProcess.getResultItems().add(objectTransportContext);
                transportDao.updateTransportItem(targetTransportItem, batchMode);
                continue;
            }

            // The package name comes from the iFlow's additional data, not from swcName as on the
            // main rollback path.
            String packageTechnicalName = currentStateOfIFlow.getDeserializedAdditionalData().getPackageTechnicalName();
            IntegrationPackage integrationPackage
                = packageTechnicalNameToTargetPackageMap.computeIfAbsent(
                    packageTechnicalName,
                    technicalName -> integrationPackageClient.getIntegrationPackageByTechnicalName(
                        targetRequestContext,
                        technicalName,
                        false
                    )
                );

            // The validator receives the context and the package, which may be null, and its false
            // result ends processing of this item with no remote change.
            possibleToStartRollback = cpiObjectRollbackExecutionValidator.validateIfItIsPossibleToRollbackIFlowConfiguration(
                targetTransportItem,
                integrationPackage,
                currentStateOfIFlow,
                transportProcess,
                objectTransportContext
            );
            if (!possibleToStartRollback) {
                continue;
            }

            // Uploads the configuration of the state being reverted to, not of the current state;
            // the result says whether anything was uploaded.
            boolean iFlowConfigurationApplied = applyIFlowConfiguration(
                transportProcess,
                targetTransportItem,
                targetTransportItem.getTrackedObjectForReverting(),
                targetRequestContext,
                batchMode
            );
            // No artifact data is passed because the artifact was not updated; the applied flag
            // lets the deploy step know whether the configuration changed.
            boolean deploymentTriggered = deployIFlowIfNecessary(
                integrationPackage,
                landscapeItem,
                targetTransportItem,
                targetRequestContext,
                null,
                iFlowConfigurationApplied);
            objectTransportContext.setDeploymentTriggered(deploymentTriggered);

            // Sets the created status only when configuration was applied, so only such items are
            // added below; an unchanged item keeps the status it had.
            updateTransportItemAndTransportTrackedObjectsResultItem(currentStateOfIFlow, targetTransportItem, objectTransportContext, iFlowConfigurationApplied);
            if (objectTransportContext.getStatus().equals(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM)) {
                transportedCpiObjects.add((TransportedCpiObject) objectTransportContext.getTransportedObject());
            }
        }
    }

    /**
     * Restores or deletes a package and then records the outcome on the transport item and
     * context. Any failure leaves the context SKIPPED with the exception message instead of
     * propagating.
     */
    private void rollbackTransportedPackage(
        Agent agent,

        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        TransportProcess transportProcess,
        boolean batchMode
    ) {
        try {
            // Returns null when the package was deleted, which becomes a null modification date in
            // the update below.
            IntegrationPackage integrationPackage = updateOrDeletePackage(agent, targetTransportItem, transportProcess, batchMode);
            // The context's source tracked object is the package's current state on the target,
            // and its name is used for the transported object.
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();
            // A package is reported with its own name as both object name and package name.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                integrationPackage != null ? integrationPackage.getModificationDate() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(
                    currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getName(),
                    TrackedObjectType.PACKAGE
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            log.error("rollbackTransportedPackage error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * An item with no recorded pre-import object id means the import created the package, so
     * rollback deletes it by object name and returns null. Otherwise the package metadata, tags,
     * documents and custom tags are rewritten from the state being restored, and the package is
     * read back from the target.
     */
    private IntegrationPackage updateOrDeletePackage(
        Agent agent,
        TransportItem transportItem,
        TransportProcess transportProcess,
        boolean batchMode
    ) {
        RequestContext agentRequestContext = requestContextCreationService.createRequestContext(agent);

        // Deletion path: nothing existed before the import, so there is nothing to restore.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            integrationPackageClient.deletePackage(
                transportItem.getObjectName(),
                agentRequestContext
            );
            return null;
        }

        // Name, display name, description, vendor and version all come from the state being
        // restored, not from the current package.
        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        CreateOrUpdatePackageRequest createOrUpdatePackageRequest = new CreateOrUpdatePackageRequest();
        createOrUpdatePackageRequest.setTechnicalName(trackedObjectForReverting.getName());
        createOrUpdatePackageRequest.setDisplayName(trackedObjectForReverting.getDeserializedAdditionalData().getPackageDisplayedName());
        createOrUpdatePackageRequest.setShortDescription(trackedObjectForReverting.getDeserializedAdditionalData().getPackageShortDescription());
        createOrUpdatePackageRequest.setVendor(trackedObjectForReverting.getDeserializedAdditionalData().getPackageVendor());
        createOrUpdatePackageRequest.setVersion(trackedObjectForReverting.getVersion());

        // Adds the tags found in the earlier package payload to the request before it is sent.
        enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload(
            createOrUpdatePackageRequest,
            trackedObjectForReverting,
            batchMode
        );

        // The update targets the external id stored with the state being restored, and the package
        // is then re-read by technical name so that its current data, including the modification
        // date, is returned.
        integrationPackageClient.updateIntegrationPackage(agentRequestContext, trackedObjectForReverting.getExternalId(), createOrUpdatePackageRequest);
        IntegrationPackage integrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
            agentRequestContext,
            trackedObjectForReverting.getName(),
            false
        );

        //remove all documents from target before start uploading them
        deleteCurrentDocuments(trackedObjectForReverting.getName(), transportProcess, agent, batchMode);

        // Current documents have already been removed whatever happens here, so an earlier state
        // with no recorded document ids ends with no documents at all, while recorded ids are
        // searched and uploaded again.
        if (CollectionUtils.isNotEmpty(transportItem.getDeserializedAdditionalData().getCpiDocumentTrackedObjectIdsBeforeImport())) {
            uploadDocumentsToTargetPackage(integrationPackage, buildDocumentsSearchCriteria(transportItem, agent), transportProcess, agent, batchMode);
        }

        // Custom tags are added only when the earlier state recorded any; a null value skips the
        // call.
        if (Optional.ofNullable(trackedObjectForReverting.getDeserializedAdditionalData().getCustomTags()).isPresent()) {
            addCustomTagsToTargetPackage(trackedObjectForReverting.getDeserializedAdditionalData().getCustomTags(), integrationPackage, transportProcess, agent);
        }
        // The check comes after the document and tag steps, which receive the looked-up package as
        // it is.
        if (integrationPackage == null) {
            throw new ApplicationException(String.format("Couldn't find package %s", trackedObjectForReverting.getName()));
        }
        return integrationPackage;
    }

    /**
     * Removes every stored document the target package currently holds, so that uploading the
     * recorded set afterwards replaces the documents instead of adding to them. An empty result is
     * logged and nothing is deleted.
     */
    private void deleteCurrentDocuments(String targetTechnicalName,
                                        TransportProcess transportProcess,
                                        Agent targetAgent,
                                        boolean batchMode) {
        log.debug("start deleteCurrentDocuments");
        List<TrackedObject> documentsAsTrackedObjects = retrieveDocumentsFromPackageTechnicalName(targetTechnicalName, targetAgent, batchMode);
        if (documentsAsTrackedObjects.isEmpty()) {
            log.debug("not available documents persisted -- agent {},packageName {}", targetAgent.getSystemId(), targetTechnicalName);
            return;
        }
        executeDocumentDeletionToTargetPackage(documentsAsTrackedObjects, targetAgent, transportProcess);
    }

    /**
     * The search is limited to the target agent's organization and to the document tracked-object
     * ids recorded before the import.
     */
    private TrackedObjectSearchCriteria buildDocumentsSearchCriteria(TransportItem transportItem,
                                                                     Agent targetAgent) {
        List<String> cpiDocumentTrackedObjectIdsBeforeImport = transportItem.getDeserializedAdditionalData().getCpiDocumentTrackedObjectIdsBeforeImport();
        return TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
            .trackedObjectIds(cpiDocumentTrackedObjectIdsBeforeImport)
            .build();
    }

    /**
     * Restores or deletes an iFlow and, after a restore, reapplies its earlier configuration and
     * deploys when needed. A deletion skips both steps. Any failure, including a missing package,
     * marks the context SKIPPED with the exception message.
     */
    private void rollbackTransportedCpiIFlow(
        Agent agent,
        IntegrationPackage integrationPackage,
        LandscapeItem landscapeItem,
        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        TransportProcess transportProcess,
        boolean batchMode,
        String rollbackComment
    ) {
        try {
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();
            // Thrown inside the try, so a missing package becomes a SKIPPED context with this
            // message instead of an exception for the caller.
            if (integrationPackage == null) {
                throw new ApplicationException(String.format("Couldn't find package %s", currentStateOfTrackedObject.getSwcName()));
            }
            // The archive payload of the state being restored is found through its CPI artifact
            // archive id.
            byte[] payload = getPayloadOfObjectThatBeingRevertedIfItExists(
                trackedObject -> trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                targetTransportItem,
                batchMode
            );
            // The current state's external id names the artifact to update or delete on the
            // target.
            CpiIntegrationObjectData iFlowData = updateOrDeleteCpiIFlow(
                agent,
                targetTransportItem,
                currentStateOfTrackedObject.getExternalId(),
                integrationPackage,
                currentStateOfTrackedObject,
                rollbackComment,
                payload
            );

            // A null result means the iFlow was deleted, so there is no configuration to apply and
            // nothing to deploy.
            if (iFlowData != null) {
                RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

                TrackedObject trackedObjectForReverting = targetTransportItem.getTrackedObjectForReverting();
                boolean iFlowConfigurationApplied = applyIFlowConfiguration(
                    transportProcess,
                    targetTransportItem,
                    trackedObjectForReverting,
                    requestContext,
                    batchMode
                );
                boolean deploymentTriggered = deployIFlowIfNecessary(
                    integrationPackage,
                    landscapeItem,
                    targetTransportItem,
                    requestContext,
                    iFlowData,
                    iFlowConfigurationApplied
                );
                objectTransportContext.setDeploymentTriggered(deploymentTriggered);
            }
            // Records the result whether the iFlow was restored or deleted; after a deletion, the
            // modification date is null.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                iFlowData != null ? iFlowData.getModificationDate() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(
                    currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getSwcName(),
                    TrackedObjectType.CPI_IFLOW
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            log.error("rollbackTransportedCpiIFlow error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * With no recorded pre-import object id, the iFlow is undeployed and deleted by name and null
     * is returned. Otherwise it is updated in place from the earlier state's metadata and archive,
     * then read back from the package. An artifact that cannot be found afterwards throws.
     */
    private CpiIntegrationObjectData updateOrDeleteCpiIFlow(
        Agent agent,
        TransportItem transportItem,
        String iFlowExternalId,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfTrackedObject,
        String rollbackComment,
        byte[] payload
    ) {

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // This single call both undeploys and deletes, so no separate undeploy step is needed
        // before removal.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiIntegrationFlowClient.deleteAndUndeployIFlow(
                requestContext,
                currentStateOfTrackedObject.getName()
            );
            // data about state of target agent is empty because we deleted this object
            return null;
        }

        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        // The id is the target artifact's external id, while name, description and additional
        // attributes come from the state being restored. The archive bytes become the bundled
        // model, and the rollback comment is attached.
        UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest
            .builder()
            .id(iFlowExternalId)
            .name(trackedObjectForReverting.getDisplayedName())
            .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
            .packageExternalId(integrationPackage.getExternalId())
            .packageTechnicalName(integrationPackage.getTechnicalName())
            .comment(rollbackComment)
            .additionalAttrs(trackedObjectForReverting.getDeserializedAdditionalData().getAdditionalAttributes())
            .bundledModel(payload)
            .build();

        cpiIntegrationFlowClient.updateArtifact(requestContext, updateIFlowRequest);

        // Read back by the restored name so that the caller gets fresh data, including the
        // modification date.
        CpiIntegrationObjectData iFlowData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.CPI_IFLOW);
        if (iFlowData == null) {
            throw new ApplicationException(String.format("Couldn't find integration flow %s", trackedObjectForReverting.getName()));
        }
        return iFlowData;
    }

    /**
     * Loads the configuration tracked object of the given iFlow state, reads its external
     * configurations from the database, and uploads them under the iFlow's name only when they
     * differ from the target. The returned boolean is what callers treat as "configuration
     * applied".
     */
    private boolean applyIFlowConfiguration(TransportProcess transportProcess,
                                            TransportItem targetTransportItem,
                                            TrackedObject trackedObjectForReverting,
                                            RequestContext requestContext,
                                            boolean batchMode) {
        TrackedObject iFlowConfigurationTrackedObject = trackedObjectSearchService.getIFlowConfigurationTrackedObject(trackedObjectForReverting, batchMode);
        List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetrieverFacade.getIFlowExternalConfigurationsFromDB(iFlowConfigurationTrackedObject, batchMode);
        return iFlowConfigurationProcessor.uploadIfDifferent(
            trackedObjectForReverting.getName(),
            cpiExternalConfigurations,
            requestContext,
            transportProcess,
            targetTransportItem
        );
    }

    /**
     * Shared rollback for value mappings, script collections, message mappings, function libraries
     * and imported archives. The artifact is restored or deleted through
     * updateOrDeleteCpiArtifact, with no configuration or deployment step. Failures mark the
     * context SKIPPED with the exception message.
     */
    private void rollbackTransportedCpiArtifact(
        Agent agent,
        IntegrationPackage integrationPackage,
        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        TrackedObjectType objectType,
        String rollbackComment,
        boolean batchMode
    ) {
        try {
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();
            if (integrationPackage == null) {
                throw new ApplicationException(String.format("Couldn't find package %s", currentStateOfTrackedObject.getSwcName()));
            }
            // Like iFlows, these artifacts are restored from the archive referenced by the earlier
            // state's CPI artifact archive id.
            byte[] payload = getPayloadOfObjectThatBeingRevertedIfItExists(
                trackedObject -> trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                targetTransportItem,
                batchMode
            );
            CpiIntegrationObjectData cpiIntegrationObjectData = updateOrDeleteCpiArtifact(
                agent,
                targetTransportItem,
                currentStateOfTrackedObject.getExternalId(),
                integrationPackage,
                currentStateOfTrackedObject,
                rollbackComment,
                payload,
                objectType
            );
            // The transported object carries the type passed in, so each of the five types is
            // reported under its own type.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                cpiIntegrationObjectData != null ? cpiIntegrationObjectData.getModificationDate() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(
                    currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getSwcName(),
                    objectType
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            log.error("rollbackTransportedValueMapping error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * Restores or deletes a string or binary partner directory parameter and records the outcome.
     * Failures mark the context SKIPPED with the exception message.
     */
    private void rollbackCpiPartnerDirectoryParameter(
        Agent agent,
        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        TrackedObjectType objectType,
        TransportProcess transportProcess,
        boolean batchMode
    ) {
        try {
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();

            byte[] payload;
            // The earlier payload is loaded without decompression when its content type is in
            // CONTENT_TYPES_WITHOUT_COMPRESSION. When there is no state to restore, the null check
            // short-circuits and the other loader is used.
            if (targetTransportItem.getTrackedObjectForReverting() != null && CONTENT_TYPES_WITHOUT_COMPRESSION.contains(
                targetTransportItem.getTrackedObjectForReverting().getDeserializedAdditionalData().getContentType()
            )) {
                payload = getPayloadWithoutCompressionThatBeingRevertedIfItExists(trackedObject -> trackedObject.getPayloadId(), targetTransportItem, batchMode);
            } else {
                payload = getPayloadOfObjectThatBeingRevertedIfItExists(trackedObject -> trackedObject.getPayloadId(), targetTransportItem, batchMode);
            }

            // Returns null after a deletion, giving a null modification date below.
            PartnerDirectoryParameter partnerDirectoryParameter = updateOrDeletePartnerDirectoryParameter(
                targetTransportItem,
                currentStateOfTrackedObject,
                objectType,
                transportProcess,
                payload,
                agent,
                batchMode
            );

            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                partnerDirectoryParameter != null ? partnerDirectoryParameter.getModificationDate() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(
                    currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getSwcName(),
                    objectType
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            log.error("rollbackCpiPartnerDirectoryParameter error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * Restores or deletes a user credential, OAuth2 client credential or secure parameter. A
     * restore needs the stored credential of the earlier state; when it is absent, the validator
     * records that and the method returns without updating the transport item. Other failures mark
     * the context SKIPPED.
     */
    private void rollbackSecurityContentObject(
        Agent agent,
        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        TrackedObjectType objectType,
        boolean batchMode
    ) {
        try {
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            SecurityContent securityContent = null;

            // No recorded pre-import object id means the import created this object, so it is
            // deleted by name and securityContent stays null.
            if (targetTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
                securityContentObjectsServiceFacade.deleteSecurityContentObject(
                    requestContext,
                    currentStateOfTrackedObject.getName(),
                    objectType
                );
            } else {
                TrackedObject trackedObjectForReverting = targetTransportItem.getTrackedObjectForReverting();
                SecurityContentCredential securityContentCredential =
                    securityContentCredentialDao.selectByTrackedObjectId(
                        trackedObjectForReverting.getId()
                    );
                // Handing the absence to the validator and returning early skips
                // updateTransportItemAndResultItem for this item.
                if (securityContentCredential == null) {
                    cpiObjectRollbackExecutionValidator.handleSecurityContentCredentialAbsence(
                        targetTransportItem,
                        objectTransportContext,
                        objectType,
                        trackedObjectForReverting.getName()
                    );
                    return;
                }

                // Stores the credential id on the item's additional data, which is persisted by
                // the update below.
                targetTransportItem.getDeserializedAdditionalData().setSourceSecurityContentCredentialId(
                    securityContentCredential.getId()
                );

                // The earlier state's payload is read from the blob store and parsed as JSON, then
                // combined with the credential into a request suited to the object type.
                BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(trackedObjectForReverting.getPayloadId(), batchMode);

                JSONObject jsonObject = new JSONObject(payloadEntry.stringifyPayload().getStringifiedPayload());
                SecurityContentRequest securityContentRequest = SecurityContentRequestFactory.createSecurityContentRequest(
                    objectType,
                    trackedObjectForReverting.getName(),
                    securityContentCredential,
                    jsonObject
                );

                securityContent = securityContentObjectsServiceFacade.updateSecurityContentObject(
                    requestContext,
                    securityContentRequest,
                    objectType
                );
            }
            // Security content reports its deployment time instead of a modification date; after a
            // deletion this value is null.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                securityContent != null ? securityContent.getDeployedOn() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(
                    currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getSwcName(),
                    objectType
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            log.error("rollbackSecurityContentObject error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * Splits the tracked object name into a parameter id and a pid. With no recorded pre-import
     * object id, it deletes the parameter by that key and returns null. Otherwise it rebuilds the
     * parameter from the earlier payload and updates it on the target, and a null result throws.
     */
    private PartnerDirectoryParameter updateOrDeletePartnerDirectoryParameter(
        TransportItem transportItem,
        TrackedObject currentStateOfTrackedObject,
        TrackedObjectType objectType,
        TransportProcess transportProcess,
        byte[] payload,
        Agent agent,
        boolean batchMode
    ) {
        // Both parts come from the current state's name, so the same key is used whether the
        // parameter is deleted or updated.
        String paramId = PartnerDirectoryUtils.retrieveParamIdFromName(currentStateOfTrackedObject.getName());
        String pid = PartnerDirectoryUtils.retrievePidFromName(currentStateOfTrackedObject.getName());

        // The key names the id, the pid and the type, so a string and a binary parameter with the
        // same id and pid are told apart.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            PartnerDirectoryParameterKey partnerDirectoryParameterKey = new PartnerDirectoryParameterKey();
            partnerDirectoryParameterKey.setId(paramId);
            partnerDirectoryParameterKey.setPid(pid);
            partnerDirectoryParameterKey.setType(objectType);
            partnerDirectoryParametersServiceFacade.deletePartnerDirectoryParameters(
                Collections.singletonList(partnerDirectoryParameterKey),
                agent.getId(),
                agent.getOrganizationId(),
                batchMode
            );
            // data about state of target agent is empty because we deleted this object
            return null;
        }

        // The payload loaded by the caller and the state being restored form the request, which is
        // sent with the creating user's technical id from the start request.
        PartnerDirectoryParameterRequest targetPartnerDirectoryParameterRequest = partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameterRequest(
            paramId,
            pid,
            payload,
            transportItem.getTrackedObjectForReverting(),
            agent.getId()
        );
        PartnerDirectoryParameter partnerDirectoryParameter = partnerDirectoryParametersServiceFacade.updatePartnerDirectoryParameter(
            targetPartnerDirectoryParameterRequest,
            agent,
            transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(),
            batchMode
        );
        if (partnerDirectoryParameter == null) {
            throw new ApplicationException(String.format("Couldn't update binary param with pid %s and paramId %s", pid, paramId));
        }
        return partnerDirectoryParameter;
    }

    /**
     * Sends each of the six artifact types to its own update-or-delete method, passing all
     * arguments through unchanged. Any other type throws IllegalArgumentException, which the
     * calling handler turns into a SKIPPED context.
     */
    private CpiIntegrationObjectData updateOrDeleteCpiArtifact(
        Agent agent,
        TransportItem transportItem,
        String artifactExternalId,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfTrackedObject,
        String rollbackComment,
        byte[] payload,
        TrackedObjectType trackedObjectType
    ) {
        CpiIntegrationObjectData data;
        switch (trackedObjectType) {
            case CPI_IFLOW:
                data = updateOrDeleteCpiIFlow(
                    agent,
                    transportItem,
                    artifactExternalId,
                    integrationPackage,
                    currentStateOfTrackedObject,
                    rollbackComment,
                    payload
                );
                break;
            case VALUE_MAPPING:
                data = updateOrDeleteValueMapping(
                    agent,
                    transportItem,
                    artifactExternalId,
                    integrationPackage,
                    currentStateOfTrackedObject,
                    rollbackComment,
                    payload
                );
                break;
            case SCRIPT_COLLECTION:
                data = updateOrDeleteScriptCollection(
                    agent,
                    transportItem,
                    artifactExternalId,
                    integrationPackage,
                    currentStateOfTrackedObject,
                    rollbackComment,
                    payload
                );
                break;
            case CPI_MESSAGE_MAPPING:
                data = updateOrDeleteCpiMessageMapping(
                    agent,
                    transportItem,
                    artifactExternalId,
                    integrationPackage,
                    currentStateOfTrackedObject,
                    rollbackComment,
                    payload
                );
                break;
            case CPI_FUNCTION_LIBRARIES:
                data = updateOrDeleteFunctionLibraries(
                    agent,
                    transportItem,
                    artifactExternalId,
                    integrationPackage,
                    currentStateOfTrackedObject,
                    rollbackComment,
                    payload
                );
                break;
            case CPI_IMPORTED_ARCHIVES:
                data = updateOrDeleteImportedArchives(
                    agent,
                    transportItem,
                    artifactExternalId,
                    integrationPackage,
                    currentStateOfTrackedObject,
                    rollbackComment,
                    payload
                );
                break;
            default:
                throw new IllegalArgumentException("Unexpected object type " + trackedObjectType);
        }
        return data;
    }

    /**
     * Deletes the value mapping when the import created it, or restores it from the earlier state
     * and reads it back. Unlike script collections, function libraries, imported archives and
     * message mappings, the request also carries the earlier state's additional attributes.
     */
    private CpiIntegrationObjectData updateOrDeleteValueMapping(
        Agent agent,
        TransportItem transportItem,
        String valueMappingExternalId,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfTrackedObject,
        String rollbackComment,
        byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // Deletion is addressed by package external id, artifact external id and current name, so
        // it needs the package found earlier.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiValueMappingClient.deleteValueMapping(
                integrationPackage.getExternalId(),
                valueMappingExternalId,
                currentStateOfTrackedObject.getName(),
                requestContext
            );
            // data about state of target agent is empty because we deleted this object
            return null;
        }

        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        UpdateValueMappingRequest updateValueMappingRequest = UpdateValueMappingRequest
            .builder()
            .id(valueMappingExternalId)
            .name(trackedObjectForReverting.getDisplayedName())
            .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
            .packageExternalId(integrationPackage.getExternalId())
            .packageTechnicalName(integrationPackage.getTechnicalName())
            .comment(rollbackComment)
            .additionalAttrs(trackedObjectForReverting.getDeserializedAdditionalData().getAdditionalAttributes())
            .bundledModel(payload)
            .build();

        // The updated artifact is read back by the restored name; if it is not found, an
        // ApplicationException is thrown.
        cpiValueMappingClient.updateArtifact(requestContext, updateValueMappingRequest);

        CpiIntegrationObjectData valueMappingData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.VALUE_MAPPING);
        if (valueMappingData == null) {
            throw new ApplicationException(String.format("Couldn't find Value Mapping %s", trackedObjectForReverting.getName()));
        }
        return valueMappingData;
    }

    /**
     * Deletes the script collection when the import created it, or updates it from the earlier
     * state's metadata and archive and reads it back, throwing if it is then missing.
     */
    private CpiIntegrationObjectData updateOrDeleteScriptCollection(
        Agent agent,
        TransportItem transportItem,
        String scriptCollectionExternalId,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfTrackedObject,
        String rollbackComment,
        byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiScriptCollectionClient.deleteScriptCollection(
                integrationPackage.getExternalId(),
                scriptCollectionExternalId,
                currentStateOfTrackedObject.getName(),
                requestContext
            );
            // data about state of target agent is empty because we deleted this object
            return null;
        }

        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        UpdateScriptCollectionRequest updateScriptCollectionRequest = UpdateScriptCollectionRequest
            .builder()
            .id(scriptCollectionExternalId)
            .name(trackedObjectForReverting.getDisplayedName())
            .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
            .packageExternalId(integrationPackage.getExternalId())
            .packageTechnicalName(integrationPackage.getTechnicalName())
            .comment(rollbackComment)
            .bundledModel(payload)
            .build();

        cpiScriptCollectionClient.updateArtifact(requestContext, updateScriptCollectionRequest);

        CpiIntegrationObjectData scriptCollectionData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.SCRIPT_COLLECTION);
        if (scriptCollectionData == null) {
            throw new ApplicationException(String.format("Couldn't find script collection %s", trackedObjectForReverting.getName()));
        }
        return scriptCollectionData;
    }

    /**
     * Function libraries use the generic runtime artifact client for both delete and update.
     * Otherwise they follow the same delete-or-restore-then-reread pattern as the other artifacts.
     */
    private CpiIntegrationObjectData updateOrDeleteFunctionLibraries(
        Agent agent,
        TransportItem transportItem,
        String functionLibrariesExternalId,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfTrackedObject,
        String rollbackComment,
        byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiRuntimeArtifactClient.deleteArtifact(
                integrationPackage.getExternalId(),
                functionLibrariesExternalId,
                currentStateOfTrackedObject.getName(),
                requestContext
            );
            // data about state of target agent is empty because we deleted this object
            return null;
        }

        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        UpdateFunctionLibrariesRequest updateFunctionLibrariesRequest = UpdateFunctionLibrariesRequest
            .builder()
            .id(functionLibrariesExternalId)
            .name(trackedObjectForReverting.getDisplayedName())
            .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
            .packageExternalId(integrationPackage.getExternalId())
            .packageTechnicalName(integrationPackage.getTechnicalName())
            .comment(rollbackComment)
            .bundledModel(payload)
            .build();

        cpiRuntimeArtifactClient.updateArtifact(requestContext, updateFunctionLibrariesRequest);

        CpiIntegrationObjectData functionLibrariesData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.CPI_FUNCTION_LIBRARIES);
        if (functionLibrariesData == null) {
            throw new ApplicationException(String.format("Couldn't find function libraries %s", trackedObjectForReverting.getName()));
        }
        return functionLibrariesData;
    }

    /**
     * Imported archives also go through the runtime artifact client, with their own request type
     * and their own type for the read-back.
     */
    private CpiIntegrationObjectData updateOrDeleteImportedArchives(
        Agent agent,
        TransportItem transportItem,
        String importedArchivesExternalId,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfTrackedObject,
        String rollbackComment,
        byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiRuntimeArtifactClient.deleteArtifact(
                integrationPackage.getExternalId(),
                importedArchivesExternalId,
                currentStateOfTrackedObject.getName(),
                requestContext
            );
            // data about state of target agent is empty because we deleted this object
            return null;
        }

        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        UpdateImportedArchivesRequest updateImportedArchivesRequest = UpdateImportedArchivesRequest
            .builder()
            .id(importedArchivesExternalId)
            .name(trackedObjectForReverting.getDisplayedName())
            .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
            .packageExternalId(integrationPackage.getExternalId())
            .packageTechnicalName(integrationPackage.getTechnicalName())
            .comment(rollbackComment)
            .bundledModel(payload)
            .build();

        cpiRuntimeArtifactClient.updateArtifact(requestContext, updateImportedArchivesRequest);

        CpiIntegrationObjectData importedArchivesData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.CPI_IMPORTED_ARCHIVES);
        if (importedArchivesData == null) {
            throw new ApplicationException(String.format("Couldn't find imported archives %s", trackedObjectForReverting.getName()));
        }
        return importedArchivesData;
    }

    /**
     * Deletes the message mapping when the import created it, or restores it and reads it back
     * through the message-mapping client, throwing if it cannot be found.
     */
    private CpiIntegrationObjectData updateOrDeleteCpiMessageMapping(
        Agent agent,
        TransportItem transportItem,
        String cpiMessageMappingExternalId,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfTrackedObject,
        String rollbackComment,
        byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiMessageMappingClient.deleteMessageMapping(
                integrationPackage.getExternalId(),
                cpiMessageMappingExternalId,
                currentStateOfTrackedObject.getName(),
                requestContext
            );
            // data about state of target agent is empty because we deleted this object
            return null;
        }

        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        UpdateMessageMappingRequest messageMappingRequest = UpdateMessageMappingRequest
            .builder()
            .id(cpiMessageMappingExternalId)
            .name(trackedObjectForReverting.getDisplayedName())
            .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
            .packageExternalId(integrationPackage.getExternalId())
            .packageTechnicalName(integrationPackage.getTechnicalName())
            .comment(rollbackComment)
            .bundledModel(payload)
            .build();

        cpiMessageMappingClient.updateArtifact(requestContext, messageMappingRequest);
        CpiIntegrationObjectData cpiMessageMappingData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.CPI_MESSAGE_MAPPING);
        if (cpiMessageMappingData == null) {
            throw new ApplicationException(String.format("Couldn't find cpi message mapping %s", trackedObjectForReverting.getName()));
        }
        return cpiMessageMappingData;
    }

    /**
     * Finishes one configuration-only item. The created status and transport item id are set only
     * when configuration was uploaded. The transport item is persisted in every case, and the
     * transported object is always set as an iFlow under its current name and swcName.
     */
    private void updateTransportItemAndTransportTrackedObjectsResultItem(TrackedObject currentStateOfTrackedObject,
                                                                         TransportItem targetTransportItem,
                                                                         ObjectTransportContext objectTransportContext,
                                                                         boolean iFlowConfigurationApplied) {
        if (iFlowConfigurationApplied) {
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        }
        // Additional data is serialized before the write so that the persisted item carries the
        // current values; this call uses the overload without the batch flag.
        targetTransportItem.serializeAdditionalData();
        transportDao.updateTransportItem(targetTransportItem);
        objectTransportContext.setTransportedObject(
            new TransportedCpiObject(
                currentStateOfTrackedObject.getName(),
                currentStateOfTrackedObject.getSwcName(),
                TrackedObjectType.CPI_IFLOW
            )
        );
    }
}
