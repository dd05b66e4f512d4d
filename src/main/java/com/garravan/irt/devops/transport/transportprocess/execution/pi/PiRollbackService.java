/*
 * Undoes, on a target agent's Integration Directory, the writes of an earlier transport, driven by
 * a TransportProcess whose request lists the target transport items. The public entry point
 * filters and validates the items, groups them by tracked object type and walks the types in a
 * fixed order. Each item goes to a per-item step that skips it, deletes its object or saves its
 * earlier state into the changelist held on the TransportProcess. Integrated configuration results
 * gathered per type feed an optional XI model update. Changelist activation and the refresh of
 * transport items run only after all per-item writes.
 */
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
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationParty;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.SenderAgreement;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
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
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSystemSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.TransportIcoResult;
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

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * Rolls back Integration Directory objects that an earlier transport wrote to a target agent. Each
 * object is either deleted or restored to its previous state inside one changelist, and the
 * changelist is activated at the end. The bean is created wherever the EJB clients are (the PI
 * object access library on the classpath, see ProClientsConfig).
 */
@Slf4j
@ConditionalOnClass(name = ProClientsConfig.OBJECT_ACCESS_CLASS)
@Service
public class PiRollbackService extends AbstractProTransportService {

    /**
     * Creates the changelist on demand for each written item and activates it at the end; the same
     * instance is also handed to the superclass.
     */
    private final ChangeListManager changeListManager;
    /**
     * Used for the post-activation refresh of transport items and for turning both per-item and
     * overall exceptions into recorded results.
     */
    private final PiWsTransportUtils piWsTransportUtils;
    /**
     * Writes the per-item timing line from the finally block of processTransportItem, so it runs
     * even when an item is skipped or fails.
     */
    private final TransportProgressTracer transportProgressTracer;
    /**
     * Filters, bulk-validates and per-item-validates the target items against the previous
     * versions map filled during filtering.
     */
    private final TargetTransportItemHandler targetTransportItemHandler;
    /**
     * Injected with required = false, so it can be null; updateIcoXiModelIfNeeds checks for null
     * before calling it.
     */
    private final IcoXiModelUpdateService icoXiModelUpdateService;

    /**
     * Most parameters are only forwarded to the superclass, which owns the directory clients, DAOs
     * and source state processors used below; changeListManager is both forwarded and kept in a
     * field here.
     */
    public PiRollbackService(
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
        // The argument order here differs from the parameter order (changeListManager sits among
        // the directory clients), so it must follow the superclass constructor's signature rather
        // than this parameter list.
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
        this.changeListManager = changeListManager;
        this.piWsTransportUtils = piWsTransportUtils;
        this.transportProgressTracer = transportProgressTracer;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.icoXiModelUpdateService = icoXiModelUpdateService;
    }

    /**
     * Returns normally without writing anything when the bulk validation fails; on any failure
     * after the changelist holder is set up it logs the failure, syncs the result and throws the
     * ApplicationException prepared by piWsTransportUtils.
     */
    public void rollbackTransportedIntegrationDirectoryObjects(TransportProcess transportProcess) {
        // Start time for the total duration reported in the completion message.
        long methodProcessingStartTime = System.currentTimeMillis();
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        List<TransportItem> targetTransportItems = startTransportProcessRequest.getTargetTransportItems();

        // Filled by the filter call below as an out-parameter, then read by the bulk validation
        // and by every per-item step.
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap = new HashMap<>();
        // Only items that have tracked objects and pass the rollback check go on; items dropped
        // here get no per-item processing, no progress trace and no transport item update in this
        // class.
        List<TransportItem> targetTransportItemsWithTrackedObjects =
            targetTransportItemHandler.filterTargetTransportItemsThatHaveTrackedObjectsAndCanBeRolledBack(
                targetTransportItems,
                targetAgent,
                previousVersionsOfTrackedObjectsMap,
                startTransportProcessRequest.isUseBatchSqlSession()
            );
        // groupingBy creates entries only for types that occur, and keeps each type's items in
        // their filtered order; an item whose tracked object type is null would make groupingBy
        // throw a NullPointerException.
        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems = targetTransportItemsWithTrackedObjects.stream()
                .collect(Collectors.groupingBy(TransportItem::getTrackedObjectType));

        // A false result ends the method before any changelist holder is set up or any directory
        // object is touched, so one rejected item stops the rollback of all items.
        boolean isValid = targetTransportItemHandler.validateTargetTransportItemsBeforeRollback(
            targetTransportItemsWithTrackedObjects,
            transportProcess,
            previousVersionsOfTrackedObjectsMap
        );

        // This return is silent: no exception and no progress message from this method, so any
        // reporting has to come from the validator, which receives the TransportProcess.
        if (!isValid) {
            return;
        }

        // Extracted before the try so the catch block can pass it to the exception handler.
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(targetAgent);

        // The holder is stored on the process first; the changelist itself is requested per item
        // only after the skip checks in processTransportItem, so skipped items never trigger its
        // creation.
        transportProcess.setChangeListHolder(changeListManager.initChangeListHolder(startTransportProcessRequest));

        try {
            // Types run one at a time: scenarios, integrated configurations and agreements first,
            // then channels, components, systems and parties last. A type absent from this list is
            // never processed, even if items of it were grouped above.
            List<TrackedObjectType> typesToProcessInExactOrder = Arrays.asList(
                TrackedObjectType.SCENARIO,
                TrackedObjectType.ICO,
                TrackedObjectType.SENDER_AGREEMENT,
                TrackedObjectType.RECEIVER_AGREEMENT,
                TrackedObjectType.CHANNEL,
                TrackedObjectType.COMPONENT,
                TrackedObjectType.SYSTEM,
                TrackedObjectType.PARTY
            );
            // Captured before the type loop so it predates every directory write of this run, then
            // passed to updateTransportItemsAfterChangelistActivation.
            Date objectsLookupLeftBoundDate = new Date();
            // Per-item exceptions are caught inside processTransportItem, so this loop continues
            // past failed items; exceptions reaching the catch below come from steps outside that
            // per-item try, such as the XI model update, activation and the item refresh.
            for (final TrackedObjectType objectType : typesToProcessInExactOrder) {
                processIntegrationDirectoryObjects(
                    transportProcess,
                    trackedObjectTypeToTransportItems,
                    objectType,
                    previousVersionsOfTrackedObjectsMap
                );
            }

            // Activation happens once, after all types, so every delete and restore of this run
            // becomes active together.
            changeListManager.activateChangeList(transportProcess, targetAgent);
            piWsTransportUtils.updateTransportItemsAfterChangelistActivation(transportProcess, objectsLookupLeftBoundDate);
            // The count is the size of the full request list, including items dropped by the
            // filter; for example, 10 requested items of which 7 have tracked objects still report
            // 10.
            transportProcess.logProgress(String.format(
                "Rollback of %d directory objects is completed in %d ms",
                targetTransportItems.size(),
                System.currentTimeMillis() - methodProcessingStartTime
            ));

            transportProcess.syncResult();
        } catch (Exception ex) {
            // Gets the original exception, the changelist holder and the connection properties,
            // and returns the ApplicationException whose message is logged and which is then
            // rethrown.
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
            // Synced before the throw, since nothing after it in this method runs.
            transportProcess.syncResult();
            throw preparedException;
        }
    }

    /**
     * Handles all items of one type, with the two lists below filled only by ICO items and used
     * only for ICO. The duration in the final message also covers the XI model update.
     */
    private void processIntegrationDirectoryObjects(
        TransportProcess transportProcess,
        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems,
        TrackedObjectType trackedObjectType,
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap
    ) throws Exception {
        long methodProcessingStartTime = System.currentTimeMillis();

        // get returns null for types with no items; isEmpty covers both null and empty, so such
        // types produce no progress lines.
        List<TransportItem> transportItems = trackedObjectTypeToTransportItems.get(trackedObjectType);
        if (CollectionUtils.isEmpty(transportItems)) {
            return;
        }
        transportProcess.logProgress(String.format(
            "Processing upload of %d %s objects to changelist for rollback",
            transportItems.size(),
            trackedObjectType.getTitle()
        ));

        // Out-parameters for processTransportItem, which appends to them only for ICO items
        // restored from an earlier state; they stay empty for other types and for deleted ICOs.
        List<ConfigurationObjectModifyOut> wsExecutionResults = new ArrayList<>();
        List<CommonIntegratedConfiguration> icosStateBeforeTransportExecution = new ArrayList<>();
        // The index and total are passed on so progress reads as 1-based i/n; for example, the
        // third of five items shows 3/5.
        for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < transportItems.size(); indexOfTransportItemInTheList++) {
            TransportItem transportItem = transportItems.get(indexOfTransportItemInTheList);
            processTransportItem(
                transportProcess,
                transportItem,
                trackedObjectType,
                previousVersionsOfTrackedObjectsMap,
                wsExecutionResults,
                icosStateBeforeTransportExecution,
                indexOfTransportItemInTheList,
                transportItems.size()
            );
        }

        // The XI model update runs once per ICO batch, after every ICO of this rollback is in the
        // changelist and before agreements, channels and the later types are processed.
        if (trackedObjectType.equals(TrackedObjectType.ICO)) {
            updateIcoXiModelIfNeeds(
                wsExecutionResults,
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
     * Catches every exception from its body and hands it to piWsTransportUtils with the context,
     * so one failing item does not stop the others. The finally block traces progress on every
     * exit, including both early returns. If the context lookup itself throws,
     * objectTransportContext stays null and null is passed to both the handler and the tracer.
     */
    private void processTransportItem(
        TransportProcess transportProcess,
        TransportItem transportItem,
        TrackedObjectType trackedObjectType,
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap,
        List<ConfigurationObjectModifyOut> wsExecutionResults,
        List<CommonIntegratedConfiguration> icosStateBeforeTransportExecution,
        int indexOfTransportItemInTheList,
        int totalCountOfTransportItems
    ) throws Exception {
        // Passed to every DAO and payload call, so all reads and writes for this item use the
        // request's SQL session mode.
        boolean batchMode = transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession();

        long methodStartTime = System.currentTimeMillis();
        ObjectTransportContext objectTransportContext = null;

        try {
            // Links this item to its result entry kept on the TransportProcess; every status
            // change below is made on this shared entry.
            objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(transportItem.getId());

            // Per-item check, separate from the bulk validation; an exception here goes to the
            // catch block and is handled for this item only.
            targetTransportItemHandler.validateTargetTransportItemBeforeRollback(
                objectTransportContext,
                transportItem,
                previousVersionsOfTrackedObjectsMap
            );

            transportProcess.logProgress(String.format(
                "%d/%d: processing rollback for %s %s",
                indexOfTransportItemInTheList + 1,
                totalCountOfTransportItems,
                trackedObjectType.getTitle(),
                transportItem.getTrackedObject().getName()
            ));
            transportProcess.syncResult();

            // Items whose context is already SKIPPED are only persisted as they stand: no
            // directory call is made and no changelist is requested.
            if (TransportProcessStatus.SKIPPED.equals(objectTransportContext.getStatus())) {
                transportDao.updateTransportItem(transportItem, batchMode);
                return;
            } else if (Arrays.asList(
                    TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
                    TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT
                ).contains(transportItem.getStatus())
            ) {
                // Items the transport never wrote, because the object already existed or another
                // transport handled it, need no undo; only the context is linked to the item id,
                // and the item itself is not persisted.
                objectTransportContext.setTransportItemId(transportItem.getId());
                return;
            }

            // The current source state, used only when a scenario has no earlier payload (see the
            // SCENARIO case).
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();
            // Stays null for channels, whose earlier state is read back from the target agent
            // instead of from a stored payload.
            byte[] payloadForRollback = null;
            if (!TrackedObjectType.CHANNEL.equals(trackedObjectType)) {
                // Loads the stored payload of the state being restored, located through
                // TrackedObject::getPayloadId. Only the restore branches below deserialize it, and
                // the SCENARIO case replaces a null result with the current source payload.
                payloadForRollback = getPayloadOfObjectThatBeingRevertedIfItExists(TrackedObject::getPayloadId, transportItem, batchMode);
            }

            ChangeListHolder changeListHolder = transportProcess.getChangeListHolder();
            Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();

            // Called for each item that reaches a write, after the skip checks. Later items reuse
            // the changelist kept in the shared holder.
            changeListManager.createChangeListAndMakeItDefaultForAgentUserIfNeeds(changeListHolder, targetAgent);

            // Derived again for each item from the same target agent that the caller used.
            ConnectionProperties targetAgentConnectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(targetAgent);
            // Each listed case sets OBJECT_ADDED_TO_THE_CHANGELIST after its write succeeds; a
            // type not listed gets no write, but the item is still persisted below.
            switch (trackedObjectType) {
                case PARTY:
                    // The web service result is passed to checkWarnings with the context. The
                    // status set next does not depend on the warnings.
                    ConfigurationObjectModifyOut configurationObjectModifyOut = rollbackTransportedParty(
                        transportItem,
                        payloadForRollback,
                        changeListHolder.getChangeListID(),
                        targetAgentConnectionProperties
                    );
                    PiTransportWarningsHandler.checkWarnings(objectTransportContext, configurationObjectModifyOut);

                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    break;
                case COMPONENT:
                    configurationObjectModifyOut = rollbackTransportedComponent(
                        transportItem,
                        payloadForRollback,
                        changeListHolder.getChangeListID(),
                        targetAgentConnectionProperties
                    );
                    PiTransportWarningsHandler.checkWarnings(objectTransportContext, configurationObjectModifyOut);

                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    break;
                case SYSTEM:
                    configurationObjectModifyOut = rollbackTransportedSystem(
                        transportItem,
                        payloadForRollback,
                        changeListHolder.getChangeListID(),
                        targetAgentConnectionProperties
                    );
                    PiTransportWarningsHandler.checkWarnings(objectTransportContext, configurationObjectModifyOut);

                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    break;
                case CHANNEL:
                    // Channels check their own warnings inside the helper, and only on the delete
                    // path, so nothing is returned here.
                    rollbackTransportedChannel(
                        objectTransportContext,
                        transportItem,
                        changeListHolder.getChangeListID(),
                        targetAgentConnectionProperties
                    );

                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    break;
                case ICO:
                    // Unlike other types, the ICO helper returns a TransportIcoResult rather than
                    // a raw web service result, since the XI model update after the batch needs
                    // both the update result and the restored configuration.
                    TransportIcoResult icoTransportResult = rollbackTransportedIco(
                        objectTransportContext,
                        transportItem,
                        payloadForRollback,
                        changeListHolder.getChangeListID(),
                        targetAgentConnectionProperties
                    );

                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    // Only restored ICOs carry an update result and a prepared state; a deleted
                    // ICO carries neither, so it adds nothing to either list.
                    icoTransportResult.getIcoWsUpdateResult().ifPresent(wsExecutionResults::add);
                    if (icoTransportResult.getIcoStatePreparedForTransport() != null) {
                        icosStateBeforeTransportExecution.add(icoTransportResult.getIcoStatePreparedForTransport());
                    }
                    break;
                case SENDER_AGREEMENT:
                    configurationObjectModifyOut = rollbackTransportedSenderAgreement(
                        transportItem,
                        payloadForRollback,
                        changeListHolder.getChangeListID(),
                        targetAgentConnectionProperties
                    );
                    PiTransportWarningsHandler.checkWarnings(objectTransportContext, configurationObjectModifyOut);

                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    break;
                case RECEIVER_AGREEMENT:
                    configurationObjectModifyOut = rollbackTransportedReceiverAgreement(
                        transportItem,
                        payloadForRollback,
                        changeListHolder.getChangeListID(),
                        targetAgentConnectionProperties
                    );
                    PiTransportWarningsHandler.checkWarnings(objectTransportContext, configurationObjectModifyOut);

                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    break;
                case SCENARIO:
                    // Scenario deletion still needs a payload, because rollbackTransportedScenario
                    // reads the scenario ID from the deserialized payload even when deleting. When
                    // no earlier state is stored, the current source state's payload supplies that
                    // ID.
                    if (payloadForRollback == null) {
                        payloadForRollback = getPayloadById(
                            currentStateOfTrackedObject.getOrganizationId(),
                            currentStateOfTrackedObject.getPayloadId(),
                            batchMode
                        );
                    }
                    configurationObjectModifyOut = rollbackTransportedScenario(
                        transportItem,
                        payloadForRollback,
                        changeListHolder.getChangeListID(),
                        targetAgentConnectionProperties
                    );
                    PiTransportWarningsHandler.checkWarnings(objectTransportContext, configurationObjectModifyOut);

                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST);
                    break;
            }
            // Unless the item ended as REVERTED, its tracked object link is cleared before it is
            // stored; a REVERTED item keeps the link.
            if (!TransportItemStatus.REVERTED.equals(transportItem.getStatus())) {
                transportItem.setTrackedObjectId(null);
            }

            // Reached only after the directory write succeeded; if the write threw, the catch runs
            // instead and this update is skipped.
            transportDao.updateTransportItem(transportItem, batchMode);
            objectTransportContext.setTransportItemId(transportItem.getId());

            // REVERTED on the item overrides the OBJECT_ADDED_TO_THE_CHANGELIST status set in the
            // switch.
            if (TransportItemStatus.REVERTED.equals(transportItem.getStatus())) {
                objectTransportContext.setStatus(TransportProcessStatus.REVERTED);
            }
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so the caller's loop moves on to the next
            // item.
            log.error("Rollback error: ", ex);
            piWsTransportUtils.handleProcessingTransportItemException(
                ex,
                objectTransportContext
            );
        } finally {
            // Runs on every exit path, with the 1-based position and the start time taken at the
            // top of the method.
            transportProgressTracer.traceRollbackProgressForItem(
                transportProcess,
                objectTransportContext,
                indexOfTransportItemInTheList + 1,
                totalCountOfTransportItems,
                methodStartTime
            );
        }
    }

    /**
     * Pattern shared by the type helpers: a null object id for the state before import leads to a
     * delete by an ID built from the stored object name. Otherwise the earlier payload is
     * deserialized and saved over the current object in the same changelist.
     */
    private ConfigurationObjectModifyOut rollbackTransportedParty(
        TransportItem transportItem,
        byte[] payload,
        ChangeListID changeListId,
        ConnectionProperties targetAgentConnectionProperties
    ) throws DirectoryOperationException {
        // Parties are deleted by their plain object name, with no conversion to an ID type.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            return communicationPartyClient.delete(
                targetAgentConnectionProperties,
                Collections.singletonList(transportItem.getObjectName()),
                changeListId
            );
        } else {
            // Relies on the earlier-state payload that processTransportItem loaded for this item.
            CommunicationParty communicationParty = IntegrationDirectoryUtils.deserializeCommunicationParty(payload);
            return communicationPartyClient.saveOrUpdate(
                targetAgentConnectionProperties,
                Collections.singletonList(communicationParty),
                changeListId,
                false
            );
        }
    }

    private ConfigurationObjectModifyOut rollbackTransportedComponent(
        TransportItem transportItem,
        byte[] payload,
        ChangeListID changeListId,
        ConnectionProperties targetAgentConnectionProperties
    ) throws DirectoryOperationException {
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            // Component and system IDs are both built from the object name with the same
            // communication component converter.
            return businessComponentClient.delete(
                targetAgentConnectionProperties,
                Collections.singletonList(TrackedObject.getCommunicationComponentIDFromName(transportItem.getObjectName())),
                changeListId
            );
        } else {
            BusinessComponent businessComponent = IntegrationDirectoryUtils.deserializeBusinessComponent(payload);
            return businessComponentClient.saveOrUpdate(
                targetAgentConnectionProperties,
                Collections.singletonList(businessComponent),
                changeListId,
                false
            );
        }
    }

    private ConfigurationObjectModifyOut rollbackTransportedSystem(
        TransportItem transportItem,
        byte[] payload,
        ChangeListID changeListId,
        ConnectionProperties targetAgentConnectionProperties
    ) throws DirectoryOperationException {
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            return businessSystemClient.delete(
                targetAgentConnectionProperties,
                Collections.singletonList(TrackedObject.getCommunicationComponentIDFromName(transportItem.getObjectName())),
                changeListId
            );
        } else {
            BusinessSystem businessSystem = IntegrationDirectoryUtils.deserializeBusinessSystem(payload);
            return businessSystemClient.saveOrUpdate(
                targetAgentConnectionProperties,
                Collections.singletonList(businessSystem),
                changeListId,
                false
            );
        }
    }

    private void rollbackTransportedChannel(
        ObjectTransportContext objectTransportContext,
        TransportItem transportItem,
        ChangeListID changeListId,
        ConnectionProperties targetAgentConnectionProperties
    ) throws DirectoryOperationException, IOException, JAXBException {
        // The channel ID is built from the object name up front because both branches use it.
        CommunicationChannelID communicationChannelID = TrackedObject.getCommunicationChannelIDFromName(transportItem.getObjectName());
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            ConfigurationObjectModifyOut configurationObjectModifyOut = communicationChannelClient.delete(
                targetAgentConnectionProperties,
                Collections.singletonList(communicationChannelID),
                changeListId
            );
            PiTransportWarningsHandler.checkWarnings(objectTransportContext, configurationObjectModifyOut);

        } else {
            // The earlier channel version is not stored as a payload. It is read back from the
            // target agent by the external version id of the tracked object kept for reverting,
            // then written through HMI.
            TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();

            byte[] payload = communicationChannelClient.readByHmi(
                targetAgentConnectionProperties,
                communicationChannelID,
                trackedObjectForReverting.getExternalVersionId()
            ).getBytes(StandardCharsets.UTF_8);

            CommunicationChannel communicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(payload);

            // This restore call takes no changelist id, and its outcome is not checked for
            // warnings, unlike the delete branch.
            communicationChannelClient.updateChannelsModuleChainThroughHmi(
                targetAgentConnectionProperties,
                Collections.singletonList(communicationChannel)
            );
        }
    }

    private TransportIcoResult rollbackTransportedIco(
        ObjectTransportContext objectTransportContext,
        TransportItem transportItem,
        byte[] payload,
        ChangeListID changeListId,
        ConnectionProperties targetAgentConnectionProperties
    ) throws DirectoryOperationException {
        // A deleted ICO returns a result flagged as skipped, with no update result and no prepared
        // state.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            ConfigurationObjectModifyOut configurationObjectModifyOut = integratedConfigurationClient.delete(
                targetAgentConnectionProperties,
                Collections.singletonList(TrackedObject.getMessageHeaderIdFromName(transportItem.getObjectName())),
                changeListId
            );
            PiTransportWarningsHandler.checkWarnings(objectTransportContext, configurationObjectModifyOut);
            return TransportIcoResult.builder()
                .transportSkipped(true)
                .build();
        } else {
            CommonIntegratedConfiguration commonIntegratedConfiguration = IntegrationDirectoryUtils.deserializeIntegratedConfiguration(payload);
            ConfigurationObjectModifyOut saveOrUpdateResult;
            // The 750 client is used when its service is available on the target. Otherwise the
            // other client receives getIntegratedConfiguration() from the same deserialized
            // object.
            if (integratedConfiguration750Client.isServiceAvailable(targetAgentConnectionProperties)) {
                saveOrUpdateResult = integratedConfiguration750Client.saveOrUpdate(
                    targetAgentConnectionProperties,
                    Collections.singletonList(commonIntegratedConfiguration.getIntegratedConfiguration750()),
                    changeListId,
                    false
                );
            } else {
                saveOrUpdateResult = integratedConfigurationClient.saveOrUpdate(
                    targetAgentConnectionProperties,
                    Collections.singletonList(commonIntegratedConfiguration.getIntegratedConfiguration()),
                    changeListId,
                    false
                );
            }
            PiTransportWarningsHandler.checkWarnings(objectTransportContext, saveOrUpdateResult);
            // Both the prepared configuration and the web service result are returned for the XI
            // model update that runs after all ICOs.
            return TransportIcoResult.builder()
                .icoStatePreparedForTransport(commonIntegratedConfiguration)
                .icoWsUpdateResult(saveOrUpdateResult)
                .build();
        }
    }

    private ConfigurationObjectModifyOut rollbackTransportedSenderAgreement(
        TransportItem transportItem,
        byte[] payload,
        ChangeListID changeListId,
        ConnectionProperties targetAgentConnectionProperties
    ) throws DirectoryOperationException {
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            // Sender and receiver agreements build their ID from the object name as a message
            // header ID, like ICOs.
            return senderAgreementClient.delete(
                targetAgentConnectionProperties,
                Collections.singletonList(TrackedObject.getMessageHeaderIdFromName(transportItem.getObjectName())),
                changeListId
            );
        } else {
            SenderAgreement senderAgreement = IntegrationDirectoryUtils.deserializeSenderAgreement(payload);
            return senderAgreementClient.saveOrUpdate(
                targetAgentConnectionProperties,
                Collections.singletonList(senderAgreement),
                changeListId,
                false
            );
        }
    }

    private ConfigurationObjectModifyOut rollbackTransportedReceiverAgreement(
        TransportItem transportItem,
        byte[] payload,
        ChangeListID changeListId,
        ConnectionProperties targetAgentConnectionProperties
    ) throws DirectoryOperationException {
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            return receiverAgreementClient.delete(
                targetAgentConnectionProperties,
                Collections.singletonList(TrackedObject.getMessageHeaderIdFromName(transportItem.getObjectName())),
                changeListId
            );
        } else {
            ReceiverAgreement receiverAgreement = IntegrationDirectoryUtils.deserializeReceiverAgreement(payload);
            return receiverAgreementClient.saveOrUpdate(
                targetAgentConnectionProperties,
                Collections.singletonList(receiverAgreement),
                changeListId,
                false
            );
        }
    }

    private ConfigurationObjectModifyOut rollbackTransportedScenario(
        TransportItem transportItem,
        byte[] payload,
        ChangeListID changeListId,
        ConnectionProperties targetAgentConnectionProperties
    ) throws DirectoryOperationException {
        // Deserialized before the branch because the delete path also takes the scenario ID from
        // it; processTransportItem supplies the current source payload when no earlier one exists.
        ConfigurationScenario configurationScenario = IntegrationDirectoryUtils.deserializeConfigurationScenario(payload);
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            return configurationScenarioClient.delete(
                targetAgentConnectionProperties,
                Collections.singletonList(configurationScenario.getConfigurationScenarioID()),
                changeListId
            );
        } else {
            return configurationScenarioClient.saveOrUpdate(
                targetAgentConnectionProperties,
                Collections.singletonList(configurationScenario),
                changeListId,
                false
            );
        }
    }

    /**
     * Does nothing unless the optional service bean exists, at least one ICO update result was
     * gathered and the changelist has an ID. The TransportProcess is passed in as the
     * ProgressLogger.
     */
    private void updateIcoXiModelIfNeeds(
        List<ConfigurationObjectModifyOut> icoWsExecutionResults,
        List<CommonIntegratedConfiguration> icosStateBeforeTransportExecution,
        ChangeListID changeListID,
        Agent targetAgent,
        ProgressLogger progressLogger
    ) {
        if (icoXiModelUpdateService != null && !icoWsExecutionResults.isEmpty() && changeListID != null) {
            // Bundles the gathered update results and restored configurations with the changelist
            // ID and target agent into one request.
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
