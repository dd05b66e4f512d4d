/*
 * Runs a multi-stage preparation of integration scenario updates, keeping all progress in one
 * ScenarioPreparationResult stored in the Hazelcast map "scenarioPreparationResultMap" under the
 * request id. Camel route steps call the public methods, which take their arguments from message
 * headers and body. Most of these methods read the entry, change it and put it back, so each stage
 * sees only what an earlier stage stored. The entry is created from the incoming requests and then
 * filtered per agent. Next it is given its integration objects, regrouped around primary objects
 * with their related objects, and turned into result items with one changelist record per agent.
 * After that, per-agent synchronization requests are built, and finish events and update failures
 * are merged in under a map lock. Finally, active changelists are activated or reverted,
 * post-synchronization requests are built for the affected agents, and the entry is closed with
 * its duration and a numbered error summary.
 */
package com.garravan.irt.testing.scenariopreparation;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.ChangeListGetObjectIdentifiersOut;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.pro.integration.ProService;
import com.garravan.irt.pro.integration.directoryutils.DirectoryUtilsClient;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationConstants.ModuleType;
import com.garravan.irt.pro.integration.util.IntegrationConstants.ScenarioType;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest.OperationType;
import com.garravan.irt.testing.api.scenariopreparation.pi.AddOrRemoveProModuleRequest;
import com.garravan.irt.testing.api.scenariopreparation.pi.ScenarioPreparationRequest;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult.ChangelistInfo;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult.ScenarioUpdateResultItem;
import com.garravan.irt.testing.scenariopreparation.pi.ModuleWithPwdChangeException;
import com.garravan.irt.testing.scenariopreparation.pi.audit.PiScenarioPreparationAuditProcessor;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.framework.util.HazelcastUtils.processSynchronizedCallbackWithHazelcastMap;
import static com.garravan.irt.pro.integration.util.ExceptionHandler.handleDirectoryOperationException;
import static com.garravan.irt.pro.integration.util.IntegrationConstants.ModuleType.IRT_MODULE;
import static com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent;

/**
 * The service keeps no per-request fields of its own. Every stage looks up the distributed map by
 * name and works on the entry for the request id it receives, so the stored entry is the only
 * state that carries over from one stage to the next.
 */
@Slf4j
@Service
public class IntegrationScenarioPreparationService extends ProService {

    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final AgentDao agentDao;
    /**
     * Used here only to list the open changelists of an agent's connection when the channels
     * already held in those changelists must be known for an IRT module request.
     */
    protected final DirectoryUtilsClient directoryUtilsClient;
    /**
     * Receives one audit call per channel and per tracked object whose logging configuration
     * changed, but only after activateChangelist has activated that agent's changelist.
     */
    protected final PiScenarioPreparationAuditProcessor piScenarioPreparationAuditProcessor;
    /**
     * Provides the distributed map "scenarioPreparationResultMap". Each method fetches the map by
     * that name instead of caching it, and a value read with get is a local copy. A change
     * therefore counts only after it is put back.
     */
    protected final HazelcastInstance hazelcastInstance;
    /**
     * Loads integration objects by single id or by criteria. Setting initObjectData on the
     * criteria makes the results carry the object data that the enrichment steps read.
     */
    protected final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * The directory clients go to ProService. The changeListClient used below for creating,
     * activating, reverting and inspecting changelists is inherited from there, while the other
     * dependencies are kept in this class's fields.
     */
    public IntegrationScenarioPreparationService(IntegrationObjectSearchService integrationObjectSearchService,
                                                 IntegratedConfigurationClient integratedConfigurationClient,
                                                 IntegratedConfiguration750Client integratedConfiguration750Client,
                                                 SenderAgreementClient senderAgreementClient,
                                                 ReceiverAgreementClient receiverAgreementClient,
                                                 CommunicationChannelClient communicationChannelClient,
                                                 BusinessComponentClient businessComponentClient,
                                                 ChangeListClient changeListClient,
                                                 BlobStoreEntryDao blobStoreEntryDao,
                                                 AgentDao agentDao,
                                                 DirectoryUtilsClient directoryUtilsClient,
                                                 PiScenarioPreparationAuditProcessor piScenarioPreparationAuditProcessor,
                                                 HazelcastInstance hazelcastInstance) {
        super(
            integratedConfigurationClient,
            integratedConfiguration750Client,
            senderAgreementClient,
            receiverAgreementClient,
            communicationChannelClient,
            businessComponentClient,
            changeListClient
        );
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.agentDao = agentDao;
        this.directoryUtilsClient = directoryUtilsClient;
        this.piScenarioPreparationAuditProcessor = piScenarioPreparationAuditProcessor;
        this.hazelcastInstance = hazelcastInstance;
        this.integrationObjectSearchService = integrationObjectSearchService;
    }

    /**
     * This is the first stage. It builds a fresh entry and stores it under the request id,
     * replacing any entry that already has that id. The manualRequest flag is kept so that
     * initializeAgentModel can later skip agents that allow only manual updates. The stage is set
     * to agent-model initialization, which is the stage that the next method works in.
     */
    public void createScenarioPreparationResultEntry(@Header("requestId") String requestId,
                                                     @Header("organizationId") String organizationId,
                                                     @Header("executedBy") String executedBy,
                                                     @Header("manualRequest") boolean manualRequest,
                                                     @Body ScenarioPreparationRequest scenarioPreparationRequest) {
        log.debug("Creating ScenarioPreparationResult entry request {}.", requestId);
        ScenarioPreparationResult scenarioPreparationResult = new ScenarioPreparationResult(requestId);
        scenarioPreparationResult.setOrganizationId(organizationId);
        scenarioPreparationResult.setExecutedBy(executedBy);
        scenarioPreparationResult.setManualRequest(manualRequest);
        scenarioPreparationResult.setStage(ScenarioPreparationResult.Stage.AGENT_MODEL_INITIALIZATION_AND_FILTERING);
        scenarioPreparationResult.setInitialRequests(scenarioPreparationRequest.getRequests());
        // The agent ids to synchronize start from the list given in the request. The loop below
        // adds the agent of every update request, so an agent that has requests is synchronized
        // even when the caller did not list it.
        scenarioPreparationResult.setAgentIdsToSynchronize(scenarioPreparationRequest.getAgentIdsToSynchronize());
        for (ScenarioUpdateRequest request : scenarioPreparationRequest.getRequests()) {
            scenarioPreparationResult.getAgentIdsToSynchronize().add(request.getAgentId());
        }
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap(
            "scenarioPreparationResultMap"
        );
        // Later stages find the entry only through this key. They receive it as the requestId
        // header, so the header must carry the same value throughout the route.
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);
    }

    /**
     * This stage filters the initial requests per agent and per object. It attaches the agent to
     * each accepted request, fills agentIdToAgent, and writes the accepted list back as the new
     * initial requests. A skipped request leaves one numbered line in the skipped-objects message,
     * except for a request of a CPI agent, which is dropped without a line.
     */
    public void initializeAgentModel(@Header("requestId") String requestId,
                                     @Header("organizationId") String organizationId,
                                     @Header("batchMode") boolean batchMode) {
        log.debug("Initializing agent model for ScenarioPreparationResult: {}, organizationId: {}, batchMode: {}", requestId, organizationId, batchMode);
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap(
            "scenarioPreparationResultMap"
        );
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
        // Agents are looked up once per id, so ten requests for one agent cost one DAO call. The
        // cache is keyed by the returned agent's id, which gives later hits only while that id
        // equals the requested one.
        Map<String, Agent> localAgentsCache = new HashMap<>();
        // An entry is added only for a request that passed every filter (see the end of the loop).
        // The duplicate check therefore compares only against accepted requests: a second request
        // for an object whose first request was skipped is not rejected.
        Map<String, ScenarioUpdateRequest> proIntegrationObjectIdToRequestMap = new HashMap<>();
        List<ScenarioUpdateRequest> filteredRequests = new ArrayList<>();
        List<String> skippedObjectMessages = new ArrayList<>();
        for (ScenarioUpdateRequest request : scenarioPreparationResult.getInitialRequests()) {
            Agent agent;
            if (localAgentsCache.containsKey(request.getAgentId())) {
                agent = localAgentsCache.get(request.getAgentId());
            } else {
                agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), organizationId, batchMode);
                localAgentsCache.put(agent.getId(), agent);
            }
            // A request for a CPI agent is dropped with only a debug log. Its agent is not put
            // into agentIdToAgent, so createInitialSynchronizationRequests also skips that agent
            // unless another of its requests is accepted.
            if (agent.getPlatform().equals(Platform.CPI)) {
                log.debug("ScenarioUpdateRequest will not be processed because current agent {} is CPI.", agent.getSystemId());
                continue;
            }
            // Two accepted requests for one integration object abort the whole stage. The
            // exception is thrown before the put at the end, so the stored entry keeps its
            // unfiltered initial requests.
            if (proIntegrationObjectIdToRequestMap.containsKey(request.getIntegrationObjectId())) {
                throw new IllegalArgumentException("Input requests contain 2 or more entries for integration object " +
                    request.getIntegrationObjectId() + ". There must be only one entry.");
            }
            IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(
                request.getIntegrationObjectId(), organizationId, batchMode
            );

            // The retrieving way is computed from both the agent and the object and is stored on
            // the request. The module-type derivation below reads it back from the request.
            request.setProMessagesRetrievingWay(
                ProMessagesRetrievingWayResolver.resolve(agent, integrationObject)
            );

            // A module type is derived only when a module request arrives without one, and an
            // explicit module type is kept whatever the retrieving way. Only "AddProModuleRequest"
            // is limited to the two listed retrieving ways. Any other type under this class takes
            // its module type from whatever retrieving way was resolved.
            if (request instanceof AddOrRemoveProModuleRequest addOrRemoveProModuleRequest && addOrRemoveProModuleRequest.getModuleType() == null) {
                ProMessagesRetrievingWay messagesRetrievingWay = request.getProMessagesRetrievingWay();
                if ("AddProModuleRequest".equals(request.getType()) && !Arrays.asList(
                    ProMessagesRetrievingWay.AGENT_COMPONENT,
                    ProMessagesRetrievingWay.SAP_LOG_MODULE
                ).contains(messagesRetrievingWay)) {
                    log.debug(
                        "Modules update request will not be processed for integration object {} (agent {}) because message retrieving way is not AGENT_COMPONENT/SAP_LOG_MODULE.",
                        request.getIntegrationObjectId(),
                        agent.getSystemId()
                    );
                    // Each skipped object adds one reason line. The numbered list is joined after
                    // the loop.
                    skippedObjectMessages.add(formatSkippedObjectMessage(
                        integrationObject,
                        agent,
                        "adding modules requires the message retrieving way to be 'Agent component' or 'SAP log module'"
                    ));
                    continue;
                }

                // The module type is set before the manual-only check below, so a request that is
                // then skipped still carries the derived type in memory.
                addOrRemoveProModuleRequest.setModuleType(
                    ModuleType.fromProMessageRetrievingWay(messagesRetrievingWay)
                );
            }

            // In an automatic run (manualRequest false), every request of an agent whose
            // additional data allows only manual module and logging updates is skipped. In a
            // manual run these requests go through.
            if (!scenarioPreparationResult.isManualRequest() && agent.getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate()) {
                log.debug("ScenarioUpdateRequest will not be processed for integration object {} (agent {}) because only manual scenario update allowed for current agent.", request.getIntegrationObjectId(), agent.getSystemId());
                skippedObjectMessages.add(formatSkippedObjectMessage(
                    integrationObject,
                    agent,
                    "the agent is configured to allow only manual modules and logging configuration updates"
                ));
                continue;
            }
            // The attached agent is used later for its connection properties, for its
            // ChangelistInfo and for choosing the synchronization type.
            request.setAgent(agent);
            // Each accepted request stores a new empty map for its agent, replacing the map put by
            // an earlier request of the same agent. activateChangelist later reads operation types
            // from it by channel id.
            scenarioPreparationResult.getAgentIdToChannelUpdateOperationType().put(
                agent.getId(),
                new HashMap<>()
            );
            // In this class, agentIdToAgent is filled only here. It therefore holds exactly the
            // agents with at least one request accepted by this stage, and later stages use it to
            // find an agent by id.
            scenarioPreparationResult.getAgentIdToAgent().put(agent.getId(), agent);
            filteredRequests.add(request);
            proIntegrationObjectIdToRequestMap.put(request.getIntegrationObjectId(), request);
        }
        // The accepted requests keep their input order. Both skipped requests and requests of CPI
        // agents are absent from the new list.
        scenarioPreparationResult.setInitialRequests(filteredRequests);
        // For example, two skipped objects give "The following objects were skipped and not
        // processed:" followed by "\n1. 'A' (system 'S1'): reason" and "\n2. 'B' (system 'S2'):
        // reason".
        if (CollectionUtils.isNotEmpty(skippedObjectMessages)) {
            StringBuilder skippedObjectsMessageBuilder = new StringBuilder("The following objects were skipped and not processed:");
            for (int i = 0; i < skippedObjectMessages.size(); i++) {
                skippedObjectsMessageBuilder.append(String.format("\n%d. %s", i + 1, skippedObjectMessages.get(i)));
            }
            scenarioPreparationResult.setSkippedObjectsMessage(skippedObjectsMessageBuilder.toString());
        }
        scenarioPreparationResult.setStage(ScenarioPreparationResult.Stage.AGENT_MODEL_INITIALIZATION_AND_FILTERING);
        // Without this put, the filtered requests, the agent maps and the skipped message would
        // stay only in the local copy that get returned.
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);
    }

    /**
     * This stage attaches to every remaining request its integration object, loaded with object
     * data in one search, and fails when any requested object is not found.
     */
    public void initSourceIntegrationObjectModel(
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId,
        @Header("batchMode") Boolean batchMode
    ) {
        log.debug(
            "Initializing source integration object models for ScenarioPreparationResult: {}, organizationId: {}, batchMode: {}",
            requestId,
            organizationId,
            batchMode
        );

        // A request without the batchMode header is treated as not being in batch mode.
        if (batchMode == null) {
            batchMode = false;
        }
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap(
            "scenarioPreparationResultMap"
        );
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
        // The new stage is stored before the search, so the entry already shows this stage if the
        // search or the not-found check below throws.
        scenarioPreparationResult.setStage(ScenarioPreparationResult.Stage.SOURCE_INT_OBJECT_INITIALIZATION);
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);

        Set<String> integrationObjectIdsToFetch = new HashSet<>();
        // There is one request per object id, because initializeAgentModel rejects duplicates. The
        // map lets each search result go straight to its request.
        Map<String, ScenarioUpdateRequest> proIntegrationObjectIdToRequestMap = new HashMap<>();
        for (ScenarioUpdateRequest request : scenarioPreparationResult.getInitialRequests()) {
            proIntegrationObjectIdToRequestMap.put(
                request.getIntegrationObjectId(),
                request
            );
            integrationObjectIdsToFetch.add(request.getIntegrationObjectId());
        }
        // When there are no requests, no search runs, nothing is reported as not found, and the
        // entry is stored with an empty request list.
        if (!integrationObjectIdsToFetch.isEmpty()) {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIdsToFetch));
            integrationObjectSearchCriteria.setInitObjectData(true);

            // Each returned object is attached to the request with the same id. Because
            // initObjectData is set, the objects carry the ProIntegrationObjectData that
            // enrichRequestsWithIntegrationObjectModel reads.
            integrationObjectSearchService.searchByCriteria(
                integrationObjectSearchCriteria,
                batchMode
            ).forEach(integrationObject -> proIntegrationObjectIdToRequestMap
                .get(integrationObject.getId())
                .setIntegrationObject(integrationObject)
            );
        }

        // If ids a, b and c are requested and the search returns only a and c, the exception text
        // becomes "Integration objects with ids [b] were not found!". The objects attached so far
        // are then not stored, because the put below is not reached.
        List<String> notFoundIntegrationObjectIds = new ArrayList<>();
        for (Entry<String, ScenarioUpdateRequest> proIntegrationObjectIdToRequestMapEntry : proIntegrationObjectIdToRequestMap.entrySet()) {
            if (proIntegrationObjectIdToRequestMapEntry.getValue().getIntegrationObject() == null) {
                notFoundIntegrationObjectIds.add(proIntegrationObjectIdToRequestMapEntry.getKey());
            }
        }
        if (!notFoundIntegrationObjectIds.isEmpty()) {
            throw new IllegalArgumentException(String.format("Integration objects with ids %s were not found!", notFoundIntegrationObjectIds));
        }
        log.debug("Count of ScenarioUpdateRequests after filtering: {}.", proIntegrationObjectIdToRequestMap.values().size());
        // The list is rebuilt from the map values, so its order follows HashMap iteration rather
        // than the order kept by the previous stage.
        scenarioPreparationResult.setInitialRequests(new ArrayList<>(proIntegrationObjectIdToRequestMap.values()));

        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);
    }

    /**
     * This stage turns requests into result items in three steps. Step 1 classifies each request
     * by object type and wildcard or bridge data, sorting it into primary or additional, and
     * collects the related ids. Step 2 moves additional requests under their primary objects. Step
     * 3 attaches the related objects that each scenario type needs and drops any request whose
     * objects cannot all be found. Each accepted request becomes an INITIAL result item, and each
     * agent gets one ChangelistInfo.
     */
    public void enrichRequestsWithIntegrationObjectModel(@Header("requestId") String requestId,
                                                         @Header("organizationId") String organizationId,
                                                         @Header("batchMode") Boolean batchMode) {
        log.debug("Enriching integration object models request {}.", requestId);

        if (batchMode == null) {
            batchMode = false;
        }
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap(
            "scenarioPreparationResultMap"
        );
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
        scenarioPreparationResult.setStage(ScenarioPreparationResult.Stage.FULL_REQUEST_INITIALIZATION);
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);

        // With no requests, the method returns right after storing the stage. No result items are
        // created, and unlike the end of the method, no "No objects can be processed" exception is
        // thrown.
        if (CollectionUtils.isEmpty(scenarioPreparationResult.getInitialRequests())) {
            return;
        }

        // The primary map is keyed by the id of the object that the request will finally update.
        // The additional map holds requests whose own object is only the secondary side of a
        // scenario. idToIntegrationObjectMap collects every loaded object for Steps 2 and 3.
        Map<String, ScenarioUpdateRequest> requestsWithPrimaryIntegrationObject = new HashMap<>();
        Map<String, ScenarioUpdateRequest> requestsWithAdditionalIntegrationObject = new HashMap<>();
        Map<String, IntegrationObject> idToIntegrationObjectMap = new HashMap<>();
        Set<String> integrationObjectIdsToFetch = new HashSet<>();
        Set<String> alreadyLoadedIntegrationObjectIds = new HashSet<>();
        for (ScenarioUpdateRequest request : scenarioPreparationResult.getInitialRequests()) {
            // API management requests skip classification. They get no scenario type and no object
            // data lookup, and Step 3 accepts them as they are.
            if (request.getIntegrationObject().getPlatform() == Platform.API_MANAGEMENT) {
                requestsWithPrimaryIntegrationObject.put(
                    request.getIntegrationObjectId(),
                    request
                );
                continue;
            }

            ProIntegrationObjectData objectData = request.getIntegrationObject().getConcreteObjectData(ProIntegrationObjectData.class);
            // The request's own object is recorded as loaded, so a related id that is also
            // requested directly is not searched again.
            alreadyLoadedIntegrationObjectIds.add(request.getIntegrationObjectId());
            idToIntegrationObjectMap.put(request.getIntegrationObjectId(), request.getIntegrationObject());
            // Only ICO, SENDER_AGREEMENT and RECEIVER_AGREEMENT have branches. A request for any
            // other object type is put in neither map and so gets no result item.
            switch (request.getIntegrationObject().getObjectType()) {
                case ICO -> {
                    // A wildcard receiver ICO is itself the primary object. Its related receiver
                    // agreements are fetched so that Step 3 can attach them as additional objects.
                    if (objectData.getDeserializedAdditionalData().getWildcard() && objectData.getDeserializedAdditionalData()
                            .getWildcardSide().equals(ChannelDirection.RECEIVER)) {
                        log.debug(
                            "Enriching. Step 1. Object type: ICO (wildcard receiver {}). " +
                                "Receiver agreement scenario has been determined.",
                            request.getIntegrationObject().getId()
                        );
                        request.setScenarioType(ScenarioType.RECEIVER_AGREEMENT);
                        requestsWithPrimaryIntegrationObject.put(
                            request.getIntegrationObjectId(),
                            request
                        );
                        if (CollectionUtils.isNotEmpty(objectData.getDeserializedAdditionalData().getRelatedAgreementIds())) {
                            integrationObjectIdsToFetch.addAll(objectData.getDeserializedAdditionalData().getRelatedAgreementIds());
                        }
                    } else if (objectData.getDeserializedAdditionalData().getWildcard() && objectData.getDeserializedAdditionalData()
                            .getWildcardSide().equals(ChannelDirection.SENDER)) {
                        log.debug(
                            "Enriching. Step 1. Object type: ICO (wildcard sender {}). " +
                                "Sender agreement scenario has been determined.",
                            request.getIntegrationObject().getId()
                        );
                        request.setScenarioType(ScenarioType.SENDER_AGREEMENT);
                        requestsWithAdditionalIntegrationObject.put(
                            request.getIntegrationObjectId(),
                            request
                        );
                        if (CollectionUtils.isNotEmpty(objectData.getDeserializedAdditionalData().getRelatedAgreementIds())) {
                            integrationObjectIdsToFetch.addAll(objectData.getDeserializedAdditionalData().getRelatedAgreementIds());
                        }
                    } else if (!objectData.getDeserializedAdditionalData().getWildcard() && (objectData.getDeserializedAdditionalData()
                                                                                                    .getParentScenarioInTheBridge() != null ||
                            CollectionUtils.isNotEmpty(objectData.getDeserializedAdditionalData().getChildScenariosInTheBridge()))) {
                        log.debug(
                            "Enriching. Step 1. Object type: ICO ({}). Bridge scenario ({}) has been determined.",
                            request.getIntegrationObject().getId(),
                            objectData.getDeserializedAdditionalData().getScenarioProcessingType().getTitle()
                        );
                        // Processing type SYNC_ASYNC_BRIDGE maps to the SYNC_ASYNC_BRIDGE
                        // scenario, and every other processing type maps to ASYNC_SYNC_BRIDGE.
                        request.setScenarioType(
                            objectData.getDeserializedAdditionalData().getScenarioProcessingType().equals(ProcessingType.SYNC_ASYNC_BRIDGE) ?
                                ScenarioType.SYNC_ASYNC_BRIDGE :
                                ScenarioType.ASYNC_SYNC_BRIDGE
                        );
                        // The first scenario of a bridge (no parent) is primary and needs its
                        // children fetched. A child is additional, and its parent is fetched so
                        // that Step 2 can point the request at it.
                        if (objectData.getDeserializedAdditionalData().getParentScenarioInTheBridge() == null) {
                            requestsWithPrimaryIntegrationObject.put(
                                request.getIntegrationObjectId(),
                                request
                            );
                            integrationObjectIdsToFetch.addAll(objectData.getDeserializedAdditionalData().getChildScenariosInTheBridge());
                        } else {
                            requestsWithAdditionalIntegrationObject.put(
                                request.getIntegrationObjectId(),
                                request
                            );
                            integrationObjectIdsToFetch.add(objectData.getDeserializedAdditionalData().getParentScenarioInTheBridge());
                        }
                    } else {
                        log.debug("Enriching. Step 1. Object type: ICO ({}). Normal ICO scenario has been determined.",
                            request.getIntegrationObject().getId()
                        );
                        // A normal ICO needs no related objects, so nothing is added to the fetch
                        // set.
                        request.setScenarioType(ScenarioType.NORMAL_ICO);
                        requestsWithPrimaryIntegrationObject.put(
                            request.getIntegrationObjectId(),
                            request
                        );
                    }
                }
                case SENDER_AGREEMENT -> {
                    // A sender agreement without a link to its wildcard ICO is only logged. The
                    // request is put in neither map, so it gets no result item and no line in the
                    // skipped-objects message.
                    if (objectData.getDeserializedAdditionalData().getRelatedWildcardIco() == null) {
                        log.debug(
                            "Enriching. Step 1. Object type: SA ({}). Sender agreement scenario has been determined." +
                                "Step will be skipped because link to related wildcard ICO is empty.",
                            request.getIntegrationObject().getId()
                        );
                    } else {
                        log.debug(
                            "Enriching. Step 1. Object type: SA ({}). Sender agreement scenario has been determined.",
                            request.getIntegrationObject().getId()
                        );
                        // The sender agreement stays primary. Its wildcard sender ICO is fetched
                        // because Step 3 attaches it as the only additional object.
                        request.setScenarioType(ScenarioType.SENDER_AGREEMENT);
                        requestsWithPrimaryIntegrationObject.put(
                            request.getIntegrationObjectId(),
                            request
                        );
                        integrationObjectIdsToFetch.add(objectData.getDeserializedAdditionalData().getRelatedWildcardIco());
                    }
                }
                case RECEIVER_AGREEMENT -> {
                    // A receiver agreement with no linked wildcard ICOs is dropped in the same
                    // silent way as a sender agreement without a link.
                    if (CollectionUtils.isEmpty(objectData.getDeserializedAdditionalData().getRelatedWildcardIcos())) {
                        log.debug(
                            "Enriching. Step 1. Object type: RA ({}). Receiver agreement scenario has been determined. " +
                                "Step will be skipped because links to related wildcard ICOs is empty.",
                            request.getIntegrationObject().getId()
                        );
                    } else {
                        log.debug(
                            "Enriching. Step 1. Object type: RA ({}). Receiver agreement scenario has been determined.",
                            request.getIntegrationObject().getId()
                        );
                        // The receiver agreement is additional. Each linked wildcard receiver ICO
                        // becomes a primary object in Step 2.
                        request.setScenarioType(ScenarioType.RECEIVER_AGREEMENT);
                        requestsWithAdditionalIntegrationObject.put(
                            request.getIntegrationObjectId(),
                            request
                        );
                        integrationObjectIdsToFetch.addAll(objectData.getDeserializedAdditionalData().getRelatedWildcardIcos());
                    }
                }
            }
        }

        // For example, if ICO X is a wildcard receiver linked to RA1 and RA2, and RA1 is also
        // requested, then RA1 is removed here as already loaded and only RA2 is searched.
        integrationObjectIdsToFetch.removeAll(alreadyLoadedIntegrationObjectIds);
        if (CollectionUtils.isNotEmpty(integrationObjectIdsToFetch)) {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIdsToFetch));
            integrationObjectSearchCriteria.setInitObjectData(true);
            List<IntegrationObject> integrationObjectsToFetch = integrationObjectSearchService.searchByCriteria(
                integrationObjectSearchCriteria,
                batchMode
            );
            for (IntegrationObject integrationObject : integrationObjectsToFetch) {
                idToIntegrationObjectMap.put(integrationObject.getId(), integrationObject);
                // A fetched object may be a bridge parent that was loaded for a child request, and
                // Step 3 needs all of that parent's children. For example, if child C is requested
                // and parent P has children C and D, then D is loaded by id because C is already
                // in the map.
                addSiblingsIfNecessary(idToIntegrationObjectMap, integrationObject, organizationId, batchMode);
            }
        }

        //Requests whose own object is only an additional one (sa/ra/child bridge scenario)
        //are moved to requestsWithPrimaryIntegrationObject under their primary object.
        for (Entry<String, ScenarioUpdateRequest> requestsWithAdditionalIntegrationObjectEntry : requestsWithAdditionalIntegrationObject.entrySet()) {
            // The additional data read here is the request's own object, such as a wildcard sender
            // ICO, a receiver agreement or a bridge child. Its related ids name the primary
            // objects.
            IntegrationObject additionalIntegrationObject = requestsWithAdditionalIntegrationObjectEntry.getValue().getIntegrationObject();
            ProIntegrationObjectData additionalIntegrationObjectData = additionalIntegrationObject.getConcreteObjectData(
                ProIntegrationObjectData.class
            );
            ScenarioUpdateRequest request = requestsWithAdditionalIntegrationObjectEntry.getValue();
            switch (request.getScenarioType()) {
                case SENDER_AGREEMENT -> {
                    if (CollectionUtils.isEmpty(additionalIntegrationObjectData.getDeserializedAdditionalData().getRelatedAgreementIds())) {
                        log.debug("Enriching. Step 2. Scenario type: Sender agreement (primary object ids are empty, step will be skipped)");
                    } else {
                        log.debug(
                            "Enriching. Step 2. Scenario type: Sender agreement (primary object ids: {})",
                            additionalIntegrationObjectData.getDeserializedAdditionalData().getRelatedAgreementIds()
                        );
                        for (String senderAgreementId : additionalIntegrationObjectData.getDeserializedAdditionalData()
                            .getRelatedAgreementIds()) {
                            // A primary id that is already present, either from Step 1 or from an
                            // earlier entry of this loop, keeps its existing request. The current
                            // request is then not added under that id. Every other primary id gets
                            // its own copy of the request, with its own id.
                            if (!requestsWithPrimaryIntegrationObject.containsKey(senderAgreementId)) {
                                // The copy is made with Java serialization, so it shares no
                                // mutable state with the original request, and its new random id
                                // keeps the copies apart. If an id was not loaded, the map returns
                                // null, and Step 3 then logs and skips that copy.
                                ScenarioUpdateRequest primaryRequest = SerializationUtils.clone(request);
                                primaryRequest.setId(UUID.randomUUID().toString());
                                primaryRequest.setIntegrationObject(idToIntegrationObjectMap.get(senderAgreementId));
                                requestsWithPrimaryIntegrationObject.put(senderAgreementId, primaryRequest);
                            }
                        }
                    }
                }
                case RECEIVER_AGREEMENT -> {
                    if (CollectionUtils.isEmpty(additionalIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIcos())) {
                        log.debug("Enriching. Step 2. Scenario type: Receiver agreement (primary object ids are empty, step will be skipped)");
                    } else {
                        log.debug(
                            "Enriching. Step 2. Scenario type: Receiver agreement (primary object ids: {})",
                            additionalIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIcos()
                        );
                        // This mirrors the sender case. A receiver agreement linked to wildcard
                        // ICOs X and Y, with X already requested, gives one copy for Y, while X
                        // keeps its own request.
                        for (String wildcardReceiverIcoId : additionalIntegrationObjectData.getDeserializedAdditionalData()
                            .getRelatedWildcardIcos()) {
                            if (!requestsWithPrimaryIntegrationObject.containsKey(wildcardReceiverIcoId)) {
                                ScenarioUpdateRequest primaryRequest = SerializationUtils.clone(request);
                                primaryRequest.setId(UUID.randomUUID().toString());
                                primaryRequest.setIntegrationObject(idToIntegrationObjectMap.get(wildcardReceiverIcoId));
                                requestsWithPrimaryIntegrationObject.put(wildcardReceiverIcoId, primaryRequest);
                            }
                        }
                    }
                }
                // Unlike the agreement cases, the child request itself is repointed to the bridge
                // parent without being copied. When the parent is already primary, the child
                // request is dropped, because the parent's request covers all of its children in
                // Step 3.
                case ASYNC_SYNC_BRIDGE, SYNC_ASYNC_BRIDGE -> {
                    log.debug("Enriching. Step 2. Scenario type: {}, (primary object id: {})",
                        request.getScenarioType().name(),
                        additionalIntegrationObjectData.getDeserializedAdditionalData().getParentScenarioInTheBridge()
                    );
                    String firstScenarioInTheBridgeId = additionalIntegrationObjectData.getDeserializedAdditionalData()
                        .getParentScenarioInTheBridge();
                    if (!requestsWithPrimaryIntegrationObject.containsKey(firstScenarioInTheBridgeId)) {
                        request.setIntegrationObject(idToIntegrationObjectMap.get(firstScenarioInTheBridgeId));
                        requestsWithPrimaryIntegrationObject.put(firstScenarioInTheBridgeId, request);
                    }
                }
            }
        }

        List<ScenarioUpdateRequest> successfullyInitializedRequests = new ArrayList<>();

        //Final initialization of IntegrationObjectModel which must to be updated.
        for (ScenarioUpdateRequest request : requestsWithPrimaryIntegrationObject.values()) {
            // The primary object is null when a related id from Step 2 was not found by the
            // search.
            if (request.getIntegrationObject() == null) {
                log.error("Couldn't find primary object for request {}", request.getIntegrationObjectId());
                continue;
            }
            // API management requests are accepted here without any additional objects.
            if (request.getIntegrationObject().getPlatform() == Platform.API_MANAGEMENT) {
                successfullyInitializedRequests.add(request);
                continue;
            }

            ProIntegrationObjectData primaryIntegrationObjectData = request.getIntegrationObject().getConcreteObjectData(
                ProIntegrationObjectData.class
            );
            switch (request.getScenarioType()) {
                case SENDER_AGREEMENT -> {
                    log.debug(
                        "Enriching. Step 3. Scenario type: {}, (primary object id: {})",
                        request.getScenarioType().name(),
                        request.getIntegrationObject().getId()
                    );

                    //Sender agreement scenario update requires wildcard ICO model
                    //Find related wildcard ICO object model and add to additional object models.
                    request.setAdditionalIntegrationObjects(new ArrayList<>());
                    String wildcardSenderId = primaryIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIco();
                    // If the wildcard sender ICO was not loaded, the request gets an empty
                    // additional list and no result item.
                    if (idToIntegrationObjectMap.containsKey(wildcardSenderId)) {
                        request.getAdditionalIntegrationObjects().add(
                            idToIntegrationObjectMap.get(wildcardSenderId)
                        );
                        successfullyInitializedRequests.add(request);
                    } else {
                        log.error("Couldn't find wildcard sender {} for sender agreement {}", wildcardSenderId, request.getIntegrationObjectId());
                    }
                }
                case RECEIVER_AGREEMENT -> {
                    log.debug(
                        "Enriching. Step 3. Scenario type: {}, (primary object id: {})",
                        request.getScenarioType().name(),
                        request.getIntegrationObject().getId()
                    );
                    //Receiver agreement scenario update requires all related receiver agreement models
                    //so they are added to additional object models.
                    request.setAdditionalIntegrationObjects(new ArrayList<>());
                    // Acceptance is all or nothing. One receiver agreement that cannot be found
                    // rejects the request, even though the agreements found are already in its
                    // list. An ICO with an empty related list is accepted with no additional
                    // objects.
                    boolean successfullyInitialized = true;
                    for (String receiverAgreementId : primaryIntegrationObjectData.getDeserializedAdditionalData().getRelatedAgreementIds()) {
                        if (idToIntegrationObjectMap.containsKey(receiverAgreementId)) {
                            request.getAdditionalIntegrationObjects().add(
                                idToIntegrationObjectMap.get(receiverAgreementId)
                            );
                        } else {
                            successfullyInitialized = false;
                            log.error("Couldn't find receiver agreement {} for wildcard receiver {}", receiverAgreementId, request.getIntegrationObjectId());
                        }
                    }
                    if (successfullyInitialized) {
                        successfullyInitializedRequests.add(request);
                    }
                }
                case ASYNC_SYNC_BRIDGE, SYNC_ASYNC_BRIDGE -> {
                    log.debug(
                        "Enriching. Step 3. Scenario type: {}, (primary object id: {})",
                        request.getScenarioType().name(),
                        request.getIntegrationObject().getId()
                    );
                    //Bridge scenario update requires all bridge scenarios models
                    //so it is necessary to find all bridge scenarios models and add to additional object models.
                    request.setAdditionalIntegrationObjects(new ArrayList<>());
                    // The same all-or-nothing rule applies to bridge children. Every child of the
                    // first scenario must have been loaded, either from the requests, from the
                    // search or from addSiblingsIfNecessary.
                    boolean successfullyInitialized = true;
                    for (String secondScenarioInTheBridgeId : primaryIntegrationObjectData.getDeserializedAdditionalData()
                        .getChildScenariosInTheBridge()) {
                        if (idToIntegrationObjectMap.containsKey(secondScenarioInTheBridgeId)) {
                            request.getAdditionalIntegrationObjects().add(
                                idToIntegrationObjectMap.get(secondScenarioInTheBridgeId)
                            );
                        } else {
                            successfullyInitialized = false;
                            log.error("Couldn't find child scenario {} for bridge {}", secondScenarioInTheBridgeId, request.getIntegrationObjectId());
                        }
                    }
                    if (successfullyInitialized) {
                        successfullyInitializedRequests.add(request);
                    }
                }
                case NORMAL_ICO -> {
                    log.debug(
                        "Enriching. Step 3. Scenario type: {}, (primary object id: {})",
                        request.getScenarioType().name(),
                        request.getIntegrationObject().getId()
                    );
                    successfullyInitializedRequests.add(request);
                }
            }
        }

        // Result items follow the iteration order of the primary map. Each item is tied to this
        // entry through the request id, which doCatchScenariosUpdateFailure later uses to find the
        // entry.
        successfullyInitializedRequests.forEach(successfullyInitializedRequest -> {
            ScenarioUpdateResultItem resultItem = new ScenarioUpdateResultItem(scenarioPreparationResult.getRequestId(), successfullyInitializedRequest);
            resultItem.setStatus(ScenarioPreparationResult.Status.INITIAL);
            scenarioPreparationResult.getResultItems().add(resultItem);
            // Each agent gets one ChangelistInfo, created for its first accepted request in this
            // loop. Open-changelist channels are fetched only when that first request is an
            // IRT_MODULE module request, and later requests of the agent do not change this. A
            // fetch failure throws before the put below.
            if (!scenarioPreparationResult.getAgentIdToChangeListInfoMap().containsKey(successfullyInitializedRequest.getAgentId())) {
                ChangelistInfo changelistInfo = new ChangelistInfo(successfullyInitializedRequest.getAgent());
                if (
                    successfullyInitializedRequest instanceof AddOrRemoveProModuleRequest &&
                        IRT_MODULE.equals(((AddOrRemoveProModuleRequest) successfullyInitializedRequest).getModuleType())
                ) {
                    changelistInfo.setChannelIdsFromOpenChangeLists(
                        fetchChannelIdsFromOpenChangeLists(
                            extractConnectionPropertiesFromAgent(successfullyInitializedRequest.getAgent())
                        )
                    );
                }
                scenarioPreparationResult.getAgentIdToChangeListInfoMap().put(
                    successfullyInitializedRequest.getAgentId(),
                    changelistInfo
                );
            }
        });
        // The initial requests are cleared because later stages work from the result items. The
        // put comes before the empty check, so the stored entry shows the outcome even when the
        // exception follows.
        scenarioPreparationResult.setInitialRequests(null);
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);
        // This happens when every request was dropped by the lookups and checks above, for example
        // when all were sender agreements without a wildcard ICO link.
        if (CollectionUtils.isEmpty(scenarioPreparationResult.getResultItems())) {
            throw new ApplicationException("No objects can be processed after filtering.");
        }
    }

    /**
     * This stage builds one synchronization request per agent to synchronize, sets its finish
     * event to return to this flow, and records the synchronization ids in the entry before
     * returning the list to the route.
     */
    public List<CttSynchronizationRequest> createInitialSynchronizationRequests(
        @Header("requestId") String requestId
    ) {
        log.debug("Creating synchronization requests for ScenarioPreparationResult {}.", requestId);
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap(
            "scenarioPreparationResultMap"
        );
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);

        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();
        // The ids come from entry creation. An agent is found only if initializeAgentModel
        // accepted one of its requests, so an agent whose requests were all dropped later during
        // enrichment is still synchronized.
        for (String agentId : scenarioPreparationResult.getAgentIdsToSynchronize()) {
            Agent agent = scenarioPreparationResult.getAgentIdToAgent().get(agentId);
            if (agent == null) {
                log.debug("Skipping synchronization for agent {}: no requests remain after filtering.", agentId);
                continue;
            }

            // Only PRO and API_MANAGEMENT agents are allowed. Any other platform throws, and the
            // entry is then not stored with the new stage.
            CttSynchronizationRequest synchronizationRequest = createSynchronizationRequestForScenarioPreparation(agent);

            // The request is added before being configured. The list holds the same object, so the
            // setters below are visible through it.
            cttSynchronizationRequests.add(synchronizationRequest);
            synchronizationRequest.setAgentId(agentId);
            // When synchronization finishes, the event is sent to this seda endpoint (five
            // concurrent consumers) with the request id attached. processSynchronizationResult
            // reads that id back to find the entry.
            synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
                "seda:integrationScenarioPreparationAfterInitialSynchronization?purgeWhenStopping=true&concurrentConsumers=5"
            );
            synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.SCENARIO_PREPARATION_REQUEST_ID.name(),
                requestId
            );
            // This records which synchronizations belong to this entry.
            // processSynchronizationResult stores finished ids in a separate collection, so the
            // two can be compared.
            scenarioPreparationResult.getRelatedSynchronizationRequests().add(
                synchronizationRequest.getSynchronizationId()
            );
        }

        scenarioPreparationResult.setStage(ScenarioPreparationResult.Stage.INITIAL_SYNCHRONIZATION);
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);
        return cttSynchronizationRequests;
    }

    /**
     * Merges one synchronization finish event into its entry and returns the entry as re-read
     * after the merge.
     */
    public ScenarioPreparationResult processSynchronizationResult(
        @Body SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap(
            "scenarioPreparationResultMap"
        );
        // The header is the one set in createInitialSynchronizationRequests, so events from other
        // sources carry no id here.
        String requestId = (String) synchronizationFinishedEvent.getEventHeaders().get(
            SynchronizationFinishedEvent.EventHeader.SCENARIO_PREPARATION_REQUEST_ID.name()
        );
        // Events for different agents of one request can arrive at the same time through the
        // concurrent consumers. The read, change and put therefore run under the helper's lock on
        // this key, so one event's additions are not overwritten by another's. The helper waits up
        // to five minutes and is given messages for a timeout and for an interruption.
        processSynchronizedCallbackWithHazelcastMap(
            scenarioPreparationResultMap,
            requestId,
            (rawResult, synchronizedMap) -> {
                ScenarioPreparationResult resultEntry = rawResult;
                resultEntry.getFinishedSynchronizationRequests().add(
                    synchronizationFinishedEvent.getSynchronizationId()
                );
                // The full event is kept next to its id, so later stages can read what each
                // synchronization reported.
                resultEntry.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);
                scenarioPreparationResultMap.put(resultEntry.getRequestId(), resultEntry);
            },
            5,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for ScenarioPreparationResult %s while processing synchronization result. Time elapsed.",
                requestId
            ),
            String.format(
                "Interrupted exception occurred while processing synchronization result. ScenarioPreparationResult request id: %s.",
                requestId
            )
        );
        // A fresh get after the locked update returns the entry with this event included, rather
        // than the copy held before the lock.
        return scenarioPreparationResultMap.get(requestId);
    }

    /**
     * Marks the start of the scenario update stage and hands the stored entry to the route as the
     * message result.
     */
    public ScenarioPreparationResult setScenarioUpdateStageAndReturnResultEntry(
        @Header("requestId") String requestId
    ) {
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap(
            "scenarioPreparationResultMap"
        );
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
        scenarioPreparationResult.setStage(ScenarioPreparationResult.Stage.SCENARIO_UPDATE);
        scenarioPreparationResultMap.put(
            scenarioPreparationResult.getRequestId(),
            scenarioPreparationResult
        );
        return scenarioPreparationResult;
    }

    /**
     * Records a failed scenario update on the entry: the caught exception's message goes onto the
     * matching result items, and password-related failures are also listed separately.
     */
    public void doCatchScenariosUpdateFailure(
        @Body ScenarioUpdateResultItem scenarioUpdateResultItem,
        Exchange exchange
    ) {
        log.debug(
            "#doCatchScenariosUpdateFailure(ScenarioUpdateResultItem scenarioUpdateResultItem, Exchange exchange): {}",
            scenarioUpdateResultItem
        );
        // Camel stores the exception caught by the route in the exchange property
        // "CamelExceptionCaught".
        Throwable throwable = exchange.getProperty("CamelExceptionCaught", Throwable.class);
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap(
            "scenarioPreparationResultMap"
        );

        processSynchronizedCallbackWithHazelcastMap(
            scenarioPreparationResultMap,
            scenarioUpdateResultItem.getOwnerRequestId(),
            (rawResult, synchronizedMap) -> {
                ScenarioPreparationResult resultEntry = rawResult;
                // A module password change is listed separately by integration object, in addition
                // to the error message set below.
                if (throwable instanceof ModuleWithPwdChangeException) {
                    resultEntry.getFailedDueToPasswordIntegrationObjects().add(scenarioUpdateResultItem.getRequestEntry().getIntegrationObject());
                }
                // The body item is not the instance held in the entry read here, so items are
                // matched by integration object id. There is no break, so every item with that id
                // receives the message.
                for (ScenarioUpdateResultItem resultItem : resultEntry.getResultItems()) {
                    if (resultItem.getRequestEntry()
                        .getIntegrationObjectId()
                        .equals(scenarioUpdateResultItem.getRequestEntry().getIntegrationObjectId())) {
                        resultItem.setErrorMessage(throwable.getMessage());
                    }
                }
                scenarioPreparationResultMap.put(
                    resultEntry.getRequestId(),
                    resultEntry
                );
            },
            5,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for ScenarioPreparationResult %s while handling Throwable. Time elapsed.",
                scenarioUpdateResultItem.getOwnerRequestId()
            ),
            String.format(
                "Interrupted exception occurred while handling Throwable. ScenarioPreparationResult request id: %s.",
                scenarioUpdateResultItem.getOwnerRequestId()
            )
        );
    }

    /**
     * Activates, for each agent, the changelist that is still active; activateChangelist activates
     * or reverts it depending on the reject flag, then the entry is stored.
     */
    public void activateChangelistIfNeeds(
        @Header("requestId") String requestId
    ) {
        log.debug("#activateChangelistIfNeeds(String requestId): {}", requestId);
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap(
            "scenarioPreparationResultMap"
        );
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
        for (Entry<String, ChangelistInfo> changelistInfoEntry : scenarioPreparationResult.getAgentIdToChangeListInfoMap()
            .entrySet()) {
            try {
                ChangelistInfo changelistInfo = changelistInfoEntry.getValue();
                // Agents whose ChangelistInfo has no active changelist are skipped.
                if (changelistInfo.getActiveChangelist() != null) {
                    activateChangelist(changelistInfo, scenarioPreparationResult);
                }
            } catch (DirectoryOperationException ex) {
                log.error(handleDirectoryOperationException(ex, "Error occurred while activating changelist:"), ex);
                throw new ApplicationException(handleDirectoryOperationException(ex, "Error occurred while activating changelist:"), ex);
            }
        }
        scenarioPreparationResultMap.put(
            scenarioPreparationResult.getRequestId(),
            scenarioPreparationResult
        );
    }

    /**
     * Builds one post-update synchronization request per agent whose changelist was activated. It
     * only reads the entry and does not store anything.
     */
    public List<CttSynchronizationRequest> createPostSynchronizationRequests(
        @Header("requestId") String requestId
    ) {
        log.debug("Creating synchronization requests after scenarios update {}.", requestId);
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap(
            "scenarioPreparationResultMap"
        );
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
        Map<String, CttSynchronizationRequest> agentIdToCttSynchronizationRequestMap = new HashMap<>();

        for (Entry<String, Boolean> entry : scenarioPreparationResult.getAgentIdToNeedToPerformPostSynchronization().entrySet()) {
            String agentId = entry.getKey();
            Boolean needToPerformPostSynchronization = entry.getValue();
            // A missing or null flag means no post-synchronization. For example, flags {A: true,
            // B: false} give one request, for agent A.
            if (needToPerformPostSynchronization != null && needToPerformPostSynchronization) {
                Agent agent = scenarioPreparationResult.getAgentIdToAgent().get(agentId);
                CttSynchronizationRequest synchronizationRequest = createSynchronizationRequestForScenarioPreparation(agent);
                synchronizationRequest.setAgentId(agentId);
                agentIdToCttSynchronizationRequestMap.put(agentId, synchronizationRequest);
            }
        }
        log.debug("Post Synchronization will be started for {} requests", agentIdToCttSynchronizationRequestMap.size());
        // Because the requests are collected in a map keyed by agent id, each agent gets at most
        // one.
        return new ArrayList<>(agentIdToCttSynchronizationRequestMap.values());
    }

    /**
     * Closes the entry: it marks it finished, records the end time and duration, and builds the
     * combined error text from the route error and the per-item errors.
     */
    public void finishScenariosPreparation(
        @Header("requestId") String requestId,
        @Header("errorMessage") String errorMessage
    ) {
        log.debug("#finishScenariosPreparation(String requestId, String errorMessage): {}", requestId);
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap(
            "scenarioPreparationResultMap"
        );
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
        scenarioPreparationResult.setFinished(true);
        scenarioPreparationResult.setEndTime(new Date());
        // The duration is in milliseconds, measured from the start time already on the entry to
        // the end time set just above.
        scenarioPreparationResult.setDuration(
            scenarioPreparationResult.getEndTime().getTime() - scenarioPreparationResult.getStartTime().getTime()
        );
        // For example, errorMessage "route failed" and two failed items A and B give "route
        // failed\n1. A: x\n2. B: y\n". Items without an error keep the numbering continuous.
        StringBuilder totalErrorMessageBuilder = new StringBuilder();
        if (errorMessage != null) {
            totalErrorMessageBuilder.append(errorMessage).append("\n");
        }
        int errorNumber = 1;
        for (ScenarioUpdateResultItem resultItem : scenarioPreparationResult.getResultItems()) {
            if (resultItem.getErrorMessage() != null) {
                totalErrorMessageBuilder.append(String.format(
                    "%d. %s: %s\n",
                    errorNumber,
                    resultItem.getRequestEntry().getIntegrationObject().getEntityTitle(),
                    resultItem.getErrorMessage()
                ));
                errorNumber++;
            }
        }
        // With no route error and no item errors, the builder is empty and the stored error
        // message is null rather than an empty string.
        scenarioPreparationResult.setErrorMessage(StringUtils.isNotEmpty(totalErrorMessageBuilder.toString()) ? totalErrorMessageBuilder.toString() : null);
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);
    }

    /**
     * Activates the agent's active changelist, moves its covered objects into the successfully
     * updated set, flags the agent for post-synchronization and writes audit entries. In every
     * other outcome it reverts the changelist.
     */
    protected void activateChangelist(ChangelistInfo changelistInfo, ScenarioPreparationResult scenarioPreparationResult) throws
        DirectoryOperationException {
        log.debug(
            "Activating changelist {}. Count of objects: {}. Request id: {}",
            changelistInfo.getActiveChangelist(),
            changelistInfo.getObjectsCountInTheActiveChangelist(),
            scenarioPreparationResult.getRequestId()
        );
        // The flag is cleared only after activation and its bookkeeping. An early return or any
        // exception before that point sends the finally block into a revert.
        boolean revertChangeList = true;
        try {
            // Rejection is done by returning here while the flag is still set, so the finally
            // block reverts the active changelist.
            if (changelistInfo.isNeedToReject()) {
                return;
            }
            changeListClient.activate(
                extractConnectionPropertiesFromAgent(changelistInfo.getAgent()),
                changelistInfo.getActiveChangelist()
            );
            // The activated id is kept in processedChangelists, because the active slot is cleared
            // just below.
            changelistInfo.getProcessedChangelists().add(changelistInfo.getActiveChangelist());
            log.debug(
                "Changelist {} has been activated. Count of objects: {}. Count of covered integration objects: {}. Request id: {}",
                changelistInfo.getActiveChangelist(),
                changelistInfo.getObjectsCountInTheActiveChangelist(),
                changelistInfo.getIntegrationObjectIdsWhichAreCoveredByActiveChangelist().size(),
                scenarioPreparationResult.getRequestId()
            );
            // The active slot, the object count and the covered ids are reset, so
            // getOrCreateChangelistInfo can start the next changelist from a clean state.
            changelistInfo.setActiveChangelist(null);
            changelistInfo.setObjectsCountInTheActiveChangelist(0);
            scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds()
                .addAll(changelistInfo.getIntegrationObjectIdsWhichAreCoveredByActiveChangelist());
            changelistInfo.setIntegrationObjectIdsWhichAreCoveredByActiveChangelist(null);
            //At this moment changelist was activated and post synchronization is needed.
            revertChangeList = false;
            scenarioPreparationResult.getAgentIdToNeedToPerformPostSynchronization().put(changelistInfo.getAgent().getId(), true);
            // Each channel in the changelist is audited with the operation type recorded for it in
            // the agent's map from initializeAgentModel. That lookup gives null for a channel that
            // has no recorded type.
            changelistInfo.getChannelIdsInCurrentActiveChangelist().forEach(
                channelId -> piScenarioPreparationAuditProcessor.registerChannelUpdate(
                    scenarioPreparationResult.getAgentIdToChannelUpdateOperationType().get(changelistInfo.getAgent().getId()).get(channelId),
                    channelId,
                    changelistInfo.getAgent(),
                    scenarioPreparationResult.getExecutedBy()
                )
            );
            // Each tracked object whose logging configuration changed is audited with the fixed
            // operation type BI_AND_AM_LOGGING_ENABLED.
            changelistInfo.getIcoTrackedObjectsIdsWhichLoggingConfigurationIsUpdated().forEach(
                trackedObjectId -> piScenarioPreparationAuditProcessor.registerLoggingConfigurationUpdate(
                    OperationType.BI_AND_AM_LOGGING_ENABLED,
                    trackedObjectId,
                    changelistInfo.getAgent(),
                    scenarioPreparationResult.getExecutedBy()
                )
            );
        } finally {
            // A failed revert is only logged. Any exception from the try block, such as a failed
            // activation, then still reaches the caller.
            if (revertChangeList) {
                try {
                    changeListClient.revert(
                        extractConnectionPropertiesFromAgent(changelistInfo.getAgent()),
                        changelistInfo.getActiveChangelist()
                    );
                } catch (DirectoryOperationException ex) {
                    log.error(handleDirectoryOperationException(ex, "Error occurred while reverting changelist: "), ex);
                }
            }
        }
    }

    /**
     * Returns the agent's ChangelistInfo and opens a new changelist on it when its
     * createNewChangelist flag is set. The info must exist, having been created during enrichment
     * for each agent with an accepted request. The flag is read here but not reset.
     */
    protected ChangelistInfo getOrCreateChangelistInfo(ScenarioPreparationResult scenarioPreparationResult,
                                                       ScenarioUpdateRequest request) throws DirectoryOperationException {
        ChangelistInfo changelistInfo = scenarioPreparationResult.getAgentIdToChangeListInfoMap().get(request.getAgentId());
        if (changelistInfo.isCreateNewChangelist()) {
            // The covered-object and channel sets start empty for each new changelist, so
            // activateChangelist audits and counts only what this changelist holds.
            changelistInfo.setIntegrationObjectIdsWhichAreCoveredByActiveChangelist(new HashSet<>());
            changelistInfo.setChannelIdsInCurrentActiveChangelist(new HashSet<>());
            // The name joins the request type, the request id and a random UUID. For example, type
            // "AddProModuleRequest" and request id "r1" give "IRT_AddProModuleRequest_r1_"
            // followed by the UUID, so no two changelists get the same name.
            changelistInfo.setActiveChangelist(
                changeListClient.create(
                    extractConnectionPropertiesFromAgent(request.getAgent()),
                    String.format("IRT_%s_%s_%s", request.getType(), scenarioPreparationResult.getRequestId(), UUID.randomUUID())
                )
            );
        }
        return changelistInfo;
    }

    /**
     * Gathers the communication channel ids that already appear in the open changelists returned
     * for the connection, in a set so that each channel appears once.
     */
    private Set<CommunicationChannelID> fetchChannelIdsFromOpenChangeLists(
        ConnectionProperties connectionProperties
    ) {
        try {
            Set<CommunicationChannelID> channelIds = new HashSet<>();
            List<String> openChangeLists = directoryUtilsClient.queryOpenChangeListsByCreator(connectionProperties);
            for (String openChangeListId : openChangeLists) {
                // A changelist whose identifiers cannot be read is logged as a warning and
                // skipped, and the other changelists are still scanned.
                try {
                    ChangeListGetObjectIdentifiersOut objectIdentifiers = changeListClient.getObjectIdentifiers(
                        connectionProperties,
                        openChangeListId
                    );
                    if (CollectionUtils.isNotEmpty(objectIdentifiers.getCommunicationChannelID())) {
                        channelIds.addAll(objectIdentifiers.getCommunicationChannelID());
                    }
                } catch (DirectoryOperationException ex) {
                    String errorMsg = ExceptionHandler.handleDirectoryOperationException(
                        ex,
                        "Error occurred while processing opened changelist " + openChangeListId + ": "
                    );
                    log.warn(errorMsg);
                }
            }
            return channelIds;
        }
        catch(Exception ex) {
            String errorMsg = "Error occurred while fetching channel ids from open changelists: " + ExceptionUtils.getRootCause(ex);
            log.error(errorMsg, ex);
            throw new ApplicationException(errorMsg, ex);
        }
    }

    /**
     * Chooses the synchronization request type from the agent's platform. PRO and API_MANAGEMENT
     * each have their own factory, and any other platform throws ApplicationException.
     */
    private CttSynchronizationRequest createSynchronizationRequestForScenarioPreparation(Agent agent) {
        CttSynchronizationRequest synchronizationRequest;
        switch (agent.getPlatform()) {
            case PRO -> synchronizationRequest = CttSynchronizationRequest.createRequestForPiScenarioPreparation();
            case API_MANAGEMENT -> synchronizationRequest = CttSynchronizationRequest.createRequestForApiManagementScenarioPreparation();
            default -> throw new ApplicationException(String.format("Unexpected platform %s", agent.getPlatform()));
        }
        return synchronizationRequest;
    }

    /**
     * Builds one reason line for the skipped-objects message, for example "'Order ICO' (system
     * 'S1'): reason".
     */
    private String formatSkippedObjectMessage(IntegrationObject integrationObject, Agent agent, String reason) {
        return String.format("'%s' (system '%s'): %s",
            integrationObject.getEntityTitle(),
            agent.getSystemId(),
            reason
        );
    }

    /**
     * Loads by id each bridge child of the given object that is not yet in the map, so that Step 3
     * of the enrichment can attach every child as an additional object. Objects without bridge
     * children leave the map unchanged.
     */
    private void addSiblingsIfNecessary(
        Map<String, IntegrationObject> idToIntegrationObjectMap,
        IntegrationObject integrationObject,
        String organizationId,
        boolean batchMode
    ) {
        Set<String> childScenarioIdsInTheBridge = (
            integrationObject.getConcreteObjectData(ProIntegrationObjectData.class)
        ).getDeserializedAdditionalData().getChildScenariosInTheBridge();
        if (CollectionUtils.isEmpty(childScenarioIdsInTheBridge)) {
            return;
        }

        for (String childScenarioId : childScenarioIdsInTheBridge) {
            // A child that is already present, for example one requested directly or found by the
            // search, is not loaded again. This saves a lookup and keeps the instance already in
            // the map.
            if (!idToIntegrationObjectMap.containsKey(childScenarioId)) {
                IntegrationObject child = integrationObjectSearchService.getIntegrationObjectById(
                    childScenarioId,
                    organizationId,
                    batchMode
                );
                idToIntegrationObjectMap.put(child.getId(), child);
            }
        }
    }
}
