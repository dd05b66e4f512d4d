package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.CommunicationPartyClient;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationParty;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.SenderAgreement;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.ProIcoTransportConfigurationData;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.pro.ConfigurationScenarioTransportService;
import com.garravan.irt.devops.transport.pro.ReceiversAndInterfacesProjectionService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProChannelSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProComponentSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProIcoSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProPartySourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProReceiverAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProScenarioSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSenderAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSourceObjectState;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSystemSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeLog;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.TransportIcoResult;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.TransportedPiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.IcoXiModelUpdateService;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.UpdateIcoXiModelRequest;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.UpdateIcoXiModelRequestFactory;
import com.garravan.irt.pro.config.ProClientsConfig;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

/**
 * Transports Integration Directory objects of a PI/PO source system to the target through the
 * target's Directory API: each object's source version, named as the object name mapping names it
 * on the target, is written into one changelist, type by type (parties and components before the
 * objects that use them), and the changelist is activated at the end, or kept for a later
 * completion when the transport process type says so. Objects whose target version already
 * equals the source are skipped. The bean is created wherever the EJB clients are (the PI object
 * access library on the classpath, see ProClientsConfig), as for the PI rollback.
 */
@Slf4j
@ConditionalOnClass(name = ProClientsConfig.OBJECT_ACCESS_CLASS)
@Service
public class PiWsTransportService extends AbstractProTransportService {

    /**
     * Objects are written after the objects they refer to.
     */
    private static final List<TrackedObjectType> TYPES_TO_PROCESS_IN_EXACT_ORDER = Arrays.asList(
        TrackedObjectType.PARTY,
        TrackedObjectType.SYSTEM,
        TrackedObjectType.COMPONENT,
        TrackedObjectType.CHANNEL,
        TrackedObjectType.SENDER_AGREEMENT,
        TrackedObjectType.RECEIVER_AGREEMENT,
        TrackedObjectType.ICO,
        TrackedObjectType.SCENARIO
    );

    private final PiWsTransportUtils piWsTransportUtils;
    private final TransportProgressTracer transportProgressTracer;
    private final TargetTransportItemHandler targetTransportItemHandler;
    /**
     * May be null because it is injected with required = false.
     */
    private final IcoXiModelUpdateService icoXiModelUpdateService;

    public PiWsTransportService(
        TrackedObjectsMapper trackedObjectsMapper,
        TransportConfigurationMapper transportConfigurationMapper,
        LandscapeService landscapeService,
        BlobStoreEntryMapper blobStoreEntryMapper,
        AgentMapper agentMapper,
        TicketMapper ticketMapper,
        TransportDao transportDao,
        TicketDao ticketDao,
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao,
        ChangeListMgmtBeanClient changeListMgmtBeanClient,
        CommunicationChannelClient communicationChannelClient,
        CommunicationPartyClient communicationPartyClient,
        BusinessComponentClient businessComponentClient,
        BusinessSystemClient businessSystemClient,
        ProSimpleQueryClient proSimpleQueryClient,
        IntegratedConfiguration750Client integratedConfiguration750Client,
        IntegratedConfigurationClient integratedConfigurationClient,
        ConfigurationScenarioClient configurationScenarioClient,
        SenderAgreementClient senderAgreementClient,
        ReceiverAgreementClient receiverAgreementClient,
        ChangeListClient changeListClient,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        TrackedObjectDao trackedObjectDao,
        @Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller,
        ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService,
        ConfigurationScenarioTransportService configurationScenarioTransportService,
        ProPartySourceObjectStateProcessor proPartySourceObjectStateProcessor,
        ProComponentSourceObjectStateProcessor proComponentSourceObjectStateProcessor,
        ProSystemSourceObjectStateProcessor proSystemSourceObjectStateProcessor,
        ProChannelSourceObjectStateProcessor proChannelSourceObjectStateProcessor,
        ProIcoSourceObjectStateProcessor proIcoSourceObjectStateProcessor,
        ProSenderAgreementSourceObjectStateProcessor proSenderAgreementSourceObjectStateProcessor,
        ProReceiverAgreementSourceObjectStateProcessor proReceiverAgreementSourceObjectStateProcessor,
        ProScenarioSourceObjectStateProcessor proScenarioSourceObjectStateProcessor,
        ChangeListManager changeListManager,
        PiWsTransportUtils piWsTransportUtils,
        TransportProgressTracer transportProgressTracer,
        TargetTransportItemHandler targetTransportItemHandler,
        @Autowired(required = false) IcoXiModelUpdateService icoXiModelUpdateService
    ) {
        super(
            trackedObjectsMapper,
            transportConfigurationMapper,
            landscapeService,
            blobStoreEntryMapper,
            agentMapper,
            ticketMapper,
            transportDao,
            ticketDao,
            blobStoreEntryDao,
            agentDao,
            changeListMgmtBeanClient,
            communicationChannelClient,
            communicationPartyClient,
            businessComponentClient,
            businessSystemClient,
            proSimpleQueryClient,
            changeListManager,
            integratedConfiguration750Client,
            integratedConfigurationClient,
            configurationScenarioClient,
            senderAgreementClient,
            receiverAgreementClient,
            changeListClient,
            jsonObjectMapper,
            transportConfigurationSimpleService,
            trackedObjectDao,
            integrationDirectoryMarshaller,
            receiversAndInterfacesProjectionService,
            configurationScenarioTransportService,
            proPartySourceObjectStateProcessor,
            proComponentSourceObjectStateProcessor,
            proSystemSourceObjectStateProcessor,
            proChannelSourceObjectStateProcessor,
            proIcoSourceObjectStateProcessor,
            proSenderAgreementSourceObjectStateProcessor,
            proReceiverAgreementSourceObjectStateProcessor,
            proScenarioSourceObjectStateProcessor
        );
        this.piWsTransportUtils = piWsTransportUtils;
        this.transportProgressTracer = transportProgressTracer;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.icoXiModelUpdateService = icoXiModelUpdateService;
    }

    /**
     * Entry point of an import of Integration Directory objects. Per-object failures are recorded
     * on the object's result item; a failure of the whole run reverts the changelist, is logged to
     * the process and rethrown.
     */
    public void transportIntegrationDirectoryObjects(TransportProcess transportProcess,
                                                     Map<TrackedObjectType, Map<String, ObjectTransportContext>> processedObjectIdsPerTypeMap) {
        long methodProcessingStartTime = System.currentTimeMillis();
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        List<TransportItem> targetTransportItems = startTransportProcessRequest.getTargetTransportItems();
        // a target item has no object before its import: the type is that of its source item's object
        Map<String, TransportItem> idToTransportItem = startTransportProcessRequest.getTransport().getTransportItems().stream()
            .collect(Collectors.toMap(TransportItem::getId, Function.identity()));
        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems = targetTransportItems.stream()
            .collect(Collectors.groupingBy(item -> idToTransportItem.get(item.getSourceTransportItemId()).getTrackedObjectType()));
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(targetAgent);

        transportProcess.setChangeListHolder(changeListManager.initChangeListHolder(startTransportProcessRequest));
        try {
            Date objectsLookupLeftBoundDate = new Date();
            for (TrackedObjectType objectType : TYPES_TO_PROCESS_IN_EXACT_ORDER) {
                processIntegrationDirectoryObjects(
                    transportProcess,
                    trackedObjectTypeToTransportItems.get(objectType),
                    objectType,
                    processedObjectIdsPerTypeMap.computeIfAbsent(objectType, type -> new HashMap<>())
                );
            }

            if (startTransportProcessRequest.getTransportProcessType().isPiIntegrationDirectoryImportWithoutChangelistActivation()) {
                keepChangelistForLaterActivation(transportProcess);
            } else {
                changeListManager.activateChangeList(transportProcess, targetAgent);
                piWsTransportUtils.updateTransportItemsAfterChangelistActivation(transportProcess, objectsLookupLeftBoundDate);
            }
            transportProcess.logProgress(String.format(
                "Transport of %d directory objects is completed in %d ms",
                targetTransportItems.size(),
                System.currentTimeMillis() - methodProcessingStartTime
            ));
            transportProcess.syncResult();
        } catch (Exception ex) {
            ApplicationException preparedException = piWsTransportUtils.handleTransportException(
                ex,
                transportProcess.getChangeListHolder(),
                connectionProperties
            );
            transportProcess.logProgress(String.format(
                "Transport of %d directory objects failed: %s",
                targetTransportItems.size(),
                preparedException.getMessage()
            ));
            transportProcess.syncResult();
            throw preparedException;
        }
    }

    /**
     * Completion of an import that left its changelist open: the changelist recorded on the
     * transport is activated, and the objects imported into it wait for their synchronization.
     */
    public void activatePreviouslyCreatedChangelist(TransportProcess transportProcess) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Transport transport = startTransportProcessRequest.getTransport();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        String changeListId = transport.getDeserializedAdditionalData().getCreatedChangelistToActivate();
        if (changeListId == null) {
            throw new ApplicationException(String.format("Transport %s has no changelist to activate", transport.getTechnicalTransportId()));
        }
        ChangeListHolder changeListHolder = changeListManager.initChangeListHolder(startTransportProcessRequest);
        changeListHolder.setChangeListID(new ChangeListID(changeListId));
        transportProcess.setChangeListHolder(changeListHolder);

        Date objectsLookupLeftBoundDate = new Date();
        changeListManager.activateChangeList(transportProcess, targetAgent);
        for (TransportItem targetTransportItem : startTransportProcessRequest.getTargetTransportItems()) {
            if (TransportItemStatus.IMPORTED_SUCCESSFULLY.equals(targetTransportItem.getStatus()) && targetTransportItem.getTrackedObjectId() == null) {
                transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId())
                    .setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
            }
        }
        piWsTransportUtils.updateTransportItemsAfterChangelistActivation(transportProcess, objectsLookupLeftBoundDate);

        transport.getDeserializedAdditionalData().setCreatedChangelistToActivate(null);
        transport.serializeAdditionalData();
        transportDao.update(transport, startTransportProcessRequest.isUseBatchSqlSession());
        transportProcess.syncResult();
    }

    /**
     * The objects stay in the changelist, which is recorded on the transport for the completion;
     * their items count as imported until then.
     */
    private void keepChangelistForLaterActivation(TransportProcess transportProcess) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        boolean batchMode = startTransportProcessRequest.isUseBatchSqlSession();
        ChangeListHolder changeListHolder = transportProcess.getChangeListHolder();
        if (!changeListHolder.isChangeListCreated()) {
            transportProcess.logProgress("No changelist was created, so there is nothing to activate later");
            return;
        }
        Map<String, TransportItem> idToTargetTransportItem = startTransportProcessRequest.getTargetTransportItems().stream()
            .collect(Collectors.toMap(TransportItem::getId, Function.identity(), (first, second) -> first));
        for (ObjectTransportContext objectTransportContext : transportProcess.getResultItems()) {
            TransportItem targetTransportItem = idToTargetTransportItem.get(objectTransportContext.getTransportItemId());
            if (targetTransportItem != null && TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST.equals(objectTransportContext.getStatus())) {
                targetTransportItem.setStatus(TransportItemStatus.IMPORTED_SUCCESSFULLY);
                targetTransportItem.setTrackedObjectId(null);
                transportDao.updateTransportItem(targetTransportItem, batchMode);
            }
        }
        Transport transport = startTransportProcessRequest.getTransport();
        transport.getDeserializedAdditionalData().setCreatedChangelistToActivate(changeListHolder.getChangeListID().getChangeListID());
        transport.serializeAdditionalData();
        transportDao.update(transport, batchMode);
        transportProcess.logProgress(String.format(
            "Changelist %s is kept open; it is activated when the transport is completed",
            changeListHolder.getChangeListName()
        ));
    }

    private void processIntegrationDirectoryObjects(TransportProcess transportProcess,
                                                    List<TransportItem> transportItems,
                                                    TrackedObjectType trackedObjectType,
                                                    Map<String, ObjectTransportContext> alreadyProcessedObjectsMap) {
        if (CollectionUtils.isEmpty(transportItems)) {
            return;
        }
        long methodProcessingStartTime = System.currentTimeMillis();
        transportProcess.logProgress(String.format(
            "Processing upload of %d %s objects to changelist",
            transportItems.size(),
            trackedObjectType.getTitle()
        ));
        List<ConfigurationObjectModifyOut> icoWsExecutionResults = new ArrayList<>();
        List<CommonIntegratedConfiguration> icosStateBeforeTransportExecution = new ArrayList<>();
        for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < transportItems.size(); indexOfTransportItemInTheList++) {
            processTransportItem(
                transportProcess,
                transportItems.get(indexOfTransportItemInTheList),
                trackedObjectType,
                alreadyProcessedObjectsMap,
                icoWsExecutionResults,
                icosStateBeforeTransportExecution,
                indexOfTransportItemInTheList,
                transportItems.size()
            );
        }
        if (TrackedObjectType.ICO.equals(trackedObjectType)) {
            updateIcoXiModelIfNeeds(
                icoWsExecutionResults,
                icosStateBeforeTransportExecution,
                transportProcess.getChangeListHolder().getChangeListID(),
                transportProcess.getStartTransportProcessRequest().getTargetAgent(),
                transportProcess
            );
        }
        transportProcess.logProgress(String.format(
            "Upload of %d %s objects to changelist is completed in %d ms",
            transportItems.size(),
            trackedObjectType.getTitle(),
            System.currentTimeMillis() - methodProcessingStartTime
        ));
        transportProcess.syncResult();
    }

    /**
     * Writes one object into the changelist and records the outcome on its result item; failures
     * are recorded there and do not stop the other objects.
     */
    private void processTransportItem(TransportProcess transportProcess,
                                      TransportItem targetTransportItem,
                                      TrackedObjectType trackedObjectType,
                                      Map<String, ObjectTransportContext> alreadyProcessedObjectsMap,
                                      List<ConfigurationObjectModifyOut> icoWsExecutionResults,
                                      List<CommonIntegratedConfiguration> icosStateBeforeTransportExecution,
                                      int indexOfTransportItemInTheList,
                                      int totalCountOfTransportItems) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        boolean batchMode = startTransportProcessRequest.isUseBatchSqlSession();
        long methodStartTime = System.currentTimeMillis();
        ObjectTransportContext objectTransportContext = null;
        try {
            objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());
            if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem)) {
                return;
            }
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            if (sourceTrackedObject == null) {
                throw new ApplicationException("Source tracked object of the transport item wasn't found");
            }
            transportProcess.logProgress(String.format(
                "%d/%d: processing transport of %s %s",
                indexOfTransportItemInTheList + 1,
                totalCountOfTransportItems,
                trackedObjectType.getTitle(),
                sourceTrackedObject.getName()
            ));
            transportProcess.syncResult();

            Transport transport = startTransportProcessRequest.getTransport();
            Landscape landscape = transport.getLandscape();
            TransportItem sourceTransportItem = transport.getTransportItems().stream()
                .filter(transportItem -> transportItem.getId().equals(targetTransportItem.getSourceTransportItemId()))
                .findFirst()
                .orElse(null);
            ProSourceObjectState<?> sourceObjectState = enrichSourceObject(
                trackedObjectType, sourceTrackedObject, landscape, startTransportProcessRequest.getTargetLandscapeItem(), sourceTransportItem, batchMode);
            String targetObjectName = sourceObjectState.getTargetObjectName();

            if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedInAnotherTransport(
                objectTransportContext, targetTransportItem, alreadyProcessedObjectsMap, targetObjectName)) {
                return;
            }

            Agent targetAgent = startTransportProcessRequest.getTargetAgent();
            if (sourceObjectState.getTargetTrackedObject() != null
                && ChangeLog.ChangeScope.NO_CHANGES.equals(sourceObjectState.getChangeLog().getChangeScope())) {
                targetTransportItem.setStatus(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
                targetTransportItem.setObjectName(targetObjectName);
                targetTransportItem.setTrackedObjectId(sourceObjectState.getTargetTrackedObject().getId());
                transportDao.updateTransportItem(targetTransportItem, batchMode);
                objectTransportContext.setTransportItemId(targetTransportItem.getId());
                objectTransportContext.setTransportedObject(new TransportedPiObject(targetObjectName, trackedObjectType));
                objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
                alreadyProcessedObjectsMap.put(targetObjectName, objectTransportContext);
                return;
            }
            if (sourceObjectState.getTargetTrackedObject() != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, targetObjectName, trackedObjectType, batchMode);
            }

            ChangeListHolder changeListHolder = transportProcess.getChangeListHolder();
            changeListManager.createChangeListAndMakeItDefaultForAgentUserIfNeeds(changeListHolder, targetAgent);
            ConnectionProperties targetAgentConnectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(targetAgent);
            ChangeListID changeListId = changeListHolder.getChangeListID();

            if (TrackedObjectType.ICO.equals(trackedObjectType)) {
                CommonIntegratedConfiguration ico = (CommonIntegratedConfiguration) sourceObjectState.getPreparedObject();
                TransportIcoResult icoTransportResult = transportIco(
                    objectTransportContext, ico, targetObjectName, sourceTrackedObject, landscape, startTransportProcessRequest, sourceTransportItem,
                    changeListId, targetAgentConnectionProperties);
                icoTransportResult.getIcoWsUpdateResult().ifPresent(icoWsExecutionResults::add);
                if (icoTransportResult.getIcoStatePreparedForTransport() != null) {
                    icosStateBeforeTransportExecution.add(icoTransportResult.getIcoStatePreparedForTransport());
                }
            } else {
                ConfigurationObjectModifyOut configurationObjectModifyOut = transportObject(
                    trackedObjectType, sourceObjectState.getPreparedObject(), targetObjectName, changeListId, targetAgentConnectionProperties);
                PiTransportWarningsHandler.checkWarnings(objectTransportContext, configurationObjectModifyOut);
            }

            targetTransportItem.setObjectName(targetObjectName);
            targetTransportItem.serializeAdditionalData();
            transportDao.updateTransportItem(targetTransportItem, batchMode);
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedPiObject(targetObjectName, trackedObjectType));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
            alreadyProcessedObjectsMap.put(targetObjectName, objectTransportContext);
        } catch (Exception ex) {
            log.error("Transport error: ", ex);
            piWsTransportUtils.handleProcessingTransportItemException(ex, objectTransportContext);
        } finally {
            transportProgressTracer.traceTransportProgressForItem(
                transportProcess,
                objectTransportContext,
                indexOfTransportItemInTheList + 1,
                totalCountOfTransportItems,
                methodStartTime
            );
        }
    }

    private ProSourceObjectState<?> enrichSourceObject(TrackedObjectType trackedObjectType,
                                                       TrackedObject sourceTrackedObject,
                                                       Landscape landscape,
                                                       LandscapeItem targetLandscapeItem,
                                                       TransportItem sourceTransportItem,
                                                       boolean batchMode) {
        return switch (trackedObjectType) {
            case PARTY -> proPartySourceObjectStateProcessor.enrichSourceObject(sourceTrackedObject, landscape, targetLandscapeItem, sourceTransportItem, true, batchMode);
            case COMPONENT -> proComponentSourceObjectStateProcessor.enrichSourceObject(sourceTrackedObject, landscape, targetLandscapeItem, sourceTransportItem, true, batchMode);
            case SYSTEM -> proSystemSourceObjectStateProcessor.enrichSourceObject(sourceTrackedObject, landscape, targetLandscapeItem, sourceTransportItem, true, batchMode);
            case CHANNEL -> proChannelSourceObjectStateProcessor.enrichSourceObject(sourceTrackedObject, landscape, targetLandscapeItem, sourceTransportItem, true, batchMode);
            case ICO -> proIcoSourceObjectStateProcessor.enrichSourceObject(sourceTrackedObject, landscape, targetLandscapeItem, sourceTransportItem, true, batchMode);
            case SENDER_AGREEMENT -> proSenderAgreementSourceObjectStateProcessor.enrichSourceObject(sourceTrackedObject, landscape, targetLandscapeItem, sourceTransportItem, true, batchMode);
            case RECEIVER_AGREEMENT -> proReceiverAgreementSourceObjectStateProcessor.enrichSourceObject(sourceTrackedObject, landscape, targetLandscapeItem, sourceTransportItem, true, batchMode);
            case SCENARIO -> proScenarioSourceObjectStateProcessor.enrichSourceObject(sourceTrackedObject, landscape, targetLandscapeItem, sourceTransportItem, true, batchMode);
            default -> throw new ApplicationException(String.format("Transport of %s objects through the Directory API is not supported", trackedObjectType.getTitle()));
        };
    }

    /**
     * Writes the object, keyed by its name on the target, into the changelist. Who changed it and
     * when belongs to the source system and is not written.
     */
    private ConfigurationObjectModifyOut transportObject(TrackedObjectType trackedObjectType,
                                                         Object preparedObject,
                                                         String targetObjectName,
                                                         ChangeListID changeListId,
                                                         ConnectionProperties targetAgentConnectionProperties) {
        switch (trackedObjectType) {
            case PARTY: {
                CommunicationParty communicationParty = (CommunicationParty) preparedObject;
                communicationParty.setPartyID(targetObjectName);
                communicationParty.setAdministrativeData(null);
                return communicationPartyClient.saveOrUpdate(targetAgentConnectionProperties, Collections.singletonList(communicationParty), changeListId, false);
            }
            case COMPONENT: {
                BusinessComponent businessComponent = (BusinessComponent) preparedObject;
                businessComponent.setBusinessComponentID(TrackedObject.getCommunicationComponentIDFromName(targetObjectName));
                businessComponent.setAdministrativeData(null);
                return businessComponentClient.saveOrUpdate(targetAgentConnectionProperties, Collections.singletonList(businessComponent), changeListId, false);
            }
            case SYSTEM: {
                BusinessSystem businessSystem = (BusinessSystem) preparedObject;
                businessSystem.setBusinessSystemID(TrackedObject.getCommunicationComponentIDFromName(targetObjectName));
                businessSystem.setAdministrativeData(null);
                return businessSystemClient.saveOrUpdate(targetAgentConnectionProperties, Collections.singletonList(businessSystem), changeListId, false);
            }
            case CHANNEL: {
                CommunicationChannel communicationChannel = (CommunicationChannel) preparedObject;
                communicationChannel.setCommunicationChannelID(TrackedObject.getCommunicationChannelIDFromName(targetObjectName));
                communicationChannel.setAdministrativeData(null);
                return communicationChannelClient.saveOrUpdate(targetAgentConnectionProperties, Collections.singletonList(communicationChannel), changeListId, false);
            }
            case SENDER_AGREEMENT: {
                SenderAgreement senderAgreement = (SenderAgreement) preparedObject;
                senderAgreement.setSenderAgreementID(TrackedObject.getMessageHeaderIdFromName(targetObjectName));
                senderAgreement.setAdministrativeData(null);
                return senderAgreementClient.saveOrUpdate(targetAgentConnectionProperties, Collections.singletonList(senderAgreement), changeListId, false);
            }
            case RECEIVER_AGREEMENT: {
                ReceiverAgreement receiverAgreement = (ReceiverAgreement) preparedObject;
                receiverAgreement.setReceiverAgreementID(TrackedObject.getMessageHeaderIdFromName(targetObjectName));
                receiverAgreement.setAdministrativeData(null);
                return receiverAgreementClient.saveOrUpdate(targetAgentConnectionProperties, Collections.singletonList(receiverAgreement), changeListId, false);
            }
            case SCENARIO:
                return configurationScenarioTransportService.transportConfigurationScenario(
                    (ConfigurationScenario) preparedObject, changeListId, targetAgentConnectionProperties);
            default:
                throw new ApplicationException(String.format("Transport of %s objects through the Directory API is not supported", trackedObjectType.getTitle()));
        }
    }

    /**
     * Writes the ICO, keyed by its name on the target and without the receivers and interfaces its
     * transport configuration leaves out, through the 7.5 service when the target offers it.
     */
    private TransportIcoResult transportIco(ObjectTransportContext objectTransportContext,
                                            CommonIntegratedConfiguration ico,
                                            String targetObjectName,
                                            TrackedObject sourceTrackedObject,
                                            Landscape landscape,
                                            StartTransportProcessRequest startTransportProcessRequest,
                                            TransportItem sourceTransportItem,
                                            ChangeListID changeListId,
                                            ConnectionProperties targetAgentConnectionProperties) {
        receiversAndInterfacesProjectionService.excludeReceiversAndInterfaces(
            ico,
            findReceiverProjectionConfigs(sourceTrackedObject, landscape, startTransportProcessRequest.getTargetLandscapeItem(), sourceTransportItem)
        );
        ConfigurationObjectModifyOut saveOrUpdateResult;
        if (ico.getIntegratedConfiguration750() != null && integratedConfiguration750Client.isServiceAvailable(targetAgentConnectionProperties)) {
            ico.getIntegratedConfiguration750().setIntegratedConfigurationID(TrackedObject.getMessageHeaderIdFromName(targetObjectName));
            ico.getIntegratedConfiguration750().setAdministrativeData(null);
            saveOrUpdateResult = integratedConfiguration750Client.saveOrUpdate(
                targetAgentConnectionProperties,
                Collections.singletonList(ico.getIntegratedConfiguration750()),
                changeListId,
                false
            );
        } else if (ico.getIntegratedConfiguration() != null) {
            ico.getIntegratedConfiguration().setIntegratedConfigurationID(TrackedObject.getMessageHeaderIdFromName(targetObjectName));
            ico.getIntegratedConfiguration().setAdministrativeData(null);
            saveOrUpdateResult = integratedConfigurationClient.saveOrUpdate(
                targetAgentConnectionProperties,
                Collections.singletonList(ico.getIntegratedConfiguration()),
                changeListId,
                false
            );
        } else {
            throw new ApplicationException(String.format(
                "Integrated configuration %s is a 7.5 one, but the target system offers no IntegratedConfiguration750 service", targetObjectName));
        }
        PiTransportWarningsHandler.checkWarnings(objectTransportContext, saveOrUpdateResult);
        return TransportIcoResult.builder()
            .icoStatePreparedForTransport(ico)
            .icoWsUpdateResult(saveOrUpdateResult)
            .build();
    }

    /**
     * The receiver projection of the ICO's transport configuration; none when the ICO has no
     * configuration.
     */
    private List<ReceiverProjectionConfig> findReceiverProjectionConfigs(TrackedObject sourceTrackedObject,
                                                                         Landscape landscape,
                                                                         LandscapeItem targetLandscapeItem,
                                                                         TransportItem sourceTransportItem) {
        try {
            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                sourceTrackedObject,
                landscape.getSourceLandscapeItem(),
                targetLandscapeItem,
                sourceTransportItem,
                TransportConfigurationDataType.PRO_ICO_TRANSPORT_CONFIGURATION_DATA
            );
            TransportConfigurationData transportConfigurationData = currentTransportConfiguration != null
                ? currentTransportConfiguration.getTransportConfigurationData()
                : null;
            if (transportConfigurationData instanceof ProIcoTransportConfigurationData icoTransportConfigurationData) {
                return icoTransportConfigurationData.getReceiverProjectionConfigs();
            }
        } catch (Exception ex) {
            log.debug("No transport configuration of integrated configuration {}: {}", sourceTrackedObject.getName(), ex.getMessage());
        }
        return Collections.emptyList();
    }

    private void updateIcoXiModelIfNeeds(List<ConfigurationObjectModifyOut> icoWsExecutionResults,
                                         List<CommonIntegratedConfiguration> icosStateBeforeTransportExecution,
                                         ChangeListID changeListID,
                                         Agent targetAgent,
                                         ProgressLogger progressLogger) {
        if (icoXiModelUpdateService != null && !icoWsExecutionResults.isEmpty() && changeListID != null) {
            UpdateIcoXiModelRequest icoXiModelUpdateRequest = UpdateIcoXiModelRequestFactory.prepareXiModelUpdateRequest(
                icoWsExecutionResults,
                icosStateBeforeTransportExecution,
                changeListID,
                targetAgent
            );
            icoXiModelUpdateService.updateIcoXiModelIfNeeds(icoXiModelUpdateRequest, progressLogger);
        }
    }
}
