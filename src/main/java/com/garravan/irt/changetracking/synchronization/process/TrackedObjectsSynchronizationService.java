package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ApiHubTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationStage;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.ErrorMessageCollector;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.multimap.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import static com.garravan.irt.changetracking.synchronization.execution.utils.SynchronizationUtils.buildSynchronizationIdAndTrackedObjectTypeNameKey;

/**
 * The steps of a synchronization run that concern its result: what the run synchronizes (from the
 * request and the agent's platform), its stage, the results of each object type collected from
 * the cluster and merged into the result, failures, and the end of the run with the event its
 * requester waits for.
 */
@Slf4j
@Service
public class TrackedObjectsSynchronizationService {

    private static final String OBJECT_SYNCHRONIZATION_RESULTS_MULTIMAP = "cttObjectSynchronizationResults";

    private final TrackedObjectsSynchronizationProcessManager processManager;
    private final TrackedObjectsSynchronizationProcessJoiner processJoiner;
    private final TaggingRuleDao taggingRuleDao;
    private final HazelcastInstance hazelcastInstance;
    private final ProducerTemplate producerTemplate;

    public TrackedObjectsSynchronizationService(
        TrackedObjectsSynchronizationProcessManager processManager,
        TrackedObjectsSynchronizationProcessJoiner processJoiner,
        TaggingRuleDao taggingRuleDao,
        HazelcastInstance hazelcastInstance,
        @Lazy ProducerTemplate producerTemplate
    ) {
        this.processManager = processManager;
        this.processJoiner = processJoiner;
        this.taggingRuleDao = taggingRuleDao;
        this.hazelcastInstance = hazelcastInstance;
        this.producerTemplate = producerTemplate;
    }

    /**
     * The registries the run synchronizes: those of the request, or all registries of the agent's
     * platform.
     */
    public Set<RegistryType> setRegistryTypesHeader(
        @Header("synchronizationRequest") CttSynchronizationRequest synchronizationRequest,
        @Header("agent") Agent agent
    ) {
        if (agent == null) {
            throw new ApplicationException("The agent of the synchronization request was not found");
        }
        if (synchronizationRequest != null && CollectionUtils.isNotEmpty(synchronizationRequest.getRegistryTypes())) {
            return new LinkedHashSet<>(synchronizationRequest.getRegistryTypes());
        }
        return getRegistryTypesOfPlatform(agent.getPlatform());
    }

    /**
     * The result of the run: takes the request's settings, the object types of the request (or of
     * the synchronized registries) and the organization's tagging rules that run on
     * synchronization.
     */
    public CttSynchronizationResult initCttSynchronizationResult(
        @Header("synchronizationRequest") CttSynchronizationRequest synchronizationRequest,
        @Header("agent") Agent agent,
        @Header("synchronizedRegistries") Set<RegistryType> synchronizedRegistries
    ) {
        CttSynchronizationRequest request = synchronizationRequest != null ? synchronizationRequest : new CttSynchronizationRequest();
        request.setAgentId(agent.getId());
        CttSynchronizationResult synchronizationResult = new CttSynchronizationResult(request, agent.getOrganizationId());
        // An API Hub run records the packages it changed in its filter (as the version step does);
        // without a requested one it gets a filter that restricts nothing.
        if (agent.getPlatform() == Platform.API_HUB && synchronizationResult.getTrackedObjectsSynchronizationFilter() == null) {
            synchronizationResult.setTrackedObjectsSynchronizationFilter(new ApiHubTrackedObjectsSynchronizationFilter());
        }
        if (synchronizationResult.getSynchronizedObjectTypes().isEmpty()) {
            for (RegistryType registryType : synchronizedRegistries) {
                synchronizationResult.getSynchronizedObjectTypes().addAll(
                    TrackedObjectType.getObjectTypesByRegistryTypeWithIrtRegistryDependentToPlatform(registryType, agent.getPlatform())
                );
            }
        }
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(agent.getOrganizationId());
        taggingRuleSearchCriteria.setInitAgents(true);
        try {
            List<TaggingRule> taggingRules = taggingRuleDao.searchByCriteria(taggingRuleSearchCriteria, false);
            taggingRules.stream().filter(TaggingRule::isApplyOnSynchronization).forEach(synchronizationResult.getTaggingRules()::add);
        } catch (Exception ex) {
            log.warn("Tagging rules couldn't be loaded for synchronization {}: {}", synchronizationResult.getSynchronizationResultId(), ex.getMessage());
            synchronizationResult.getWarnings().add("Tagging rules couldn't be loaded: " + ex.getMessage());
        }
        return synchronizationResult;
    }

    /**
     * A copy of the filter as it was requested, kept while the filter is extended during the run.
     */
    public TrackedObjectsSynchronizationFilter getCopyOfFilterIfItsNeeded(
        @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter
    ) {
        return trackedObjectsSynchronizationFilter != null ? trackedObjectsSynchronizationFilter.copy() : null;
    }

    /**
     * The object types the main algorithm synchronizes one by one, in the order of their
     * definition. Packages (synchronized first when needed), parts synchronized with their parent
     * (resources, inner objects, B2B scenarios, PRO child objects) and the IRT registry of PRO
     * agents (synchronized additionally) are left out. A result item is prepared for every
     * synchronized type, children included.
     */
    public List<TrackedObjectType> getObjectTypesForMainSynchronizationAlgorithm(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Body CttSynchronizationResult synchronizationResult
    ) {
        Set<TrackedObjectType> requestedTypes = EnumSet.noneOf(TrackedObjectType.class);
        requestedTypes.addAll(synchronizationResult.getSynchronizedObjectTypes());
        Set<TrackedObjectType> excludedTypes = EnumSet.noneOf(TrackedObjectType.class);
        excludedTypes.add(TrackedObjectType.PACKAGE);
        excludedTypes.add(TrackedObjectType.API_PACKAGE);
        excludedTypes.add(TrackedObjectType.CLOUD_B2B_SCENARIO);
        excludedTypes.addAll(TrackedObjectType.getCpiLocalResourceTypes());
        excludedTypes.addAll(TrackedObjectType.getApiManagementResourceObjectTypes());
        excludedTypes.addAll(TrackedObjectType.getParentTypeToChildTypeMap().values());
        if (agent.getPlatform() == Platform.PRO) {
            excludedTypes.addAll(TrackedObjectType.getIrtRegistryObjectTypesByPlatform(Platform.PRO));
        }
        List<TrackedObjectType> mainTypes = requestedTypes.stream().filter(type -> !excludedTypes.contains(type)).toList();

        Set<TrackedObjectType> typesWithResultItems = EnumSet.copyOf(requestedTypes.isEmpty() ? EnumSet.of(TrackedObjectType.PACKAGE) : requestedTypes);
        for (TrackedObjectType type : requestedTypes) {
            typesWithResultItems.addAll(getChildObjectTypes(type));
        }
        processManager.processSynchronizationResult(
            synchronizationId,
            result -> typesWithResultItems.forEach(type -> {
                if (result.getObjectInfoByObjectType(type) == null) {
                    result.mergeResultItem(new CttSynchronizationResultItem(type));
                }
            }),
            5, TimeUnit.MINUTES,
            "Couldn't acquire a lock for synchronization result " + synchronizationId + " while preparing the object types",
            "Interrupted while preparing the object types of synchronization " + synchronizationId
        );
        return new ArrayList<>(mainTypes);
    }

    /**
     * A forced run also synchronizes the integration objects forcibly; the last change dates found
     * by an earlier run are dropped.
     */
    public void clearObjectTypeLastChangeDateMapAndEnableSynchronizeIntegrationObjectsForciblyFlagIfNecessary(
        @Header("synchronizationId") String synchronizationId
    ) {
        processManager.processSynchronizationResult(
            synchronizationId,
            result -> {
                result.getUpdatedAgentObjectTypeToLastChangeDateEntries().clear();
                if (result.isSynchronizeTrackedObjectsForcibly()) {
                    result.setSynchronizeIntegrationObjectsForcibly(true);
                }
            },
            5, TimeUnit.MINUTES,
            "Couldn't acquire a lock for synchronization result " + synchronizationId,
            "Interrupted while updating synchronization result " + synchronizationId
        );
    }

    public void setSynchronizationStage(
        @Header("synchronizationId") String synchronizationId,
        @Header("synchronizationStage") CttSynchronizationStage synchronizationStage
    ) {
        processManager.processSynchronizationResult(
            synchronizationId,
            result -> result.setStage(synchronizationStage),
            5, TimeUnit.MINUTES,
            "Couldn't acquire a lock for synchronization result " + synchronizationId + " to set stage " + synchronizationStage,
            "Interrupted while setting stage " + synchronizationStage + " of synchronization " + synchronizationId
        );
    }

    /**
     * Collects the results stored in the cluster for the object type and its child types into one
     * result item per type; the results of child objects, stored under their parent's type, go to
     * the item of their own type.
     */
    public List<CttSynchronizationResultItem> aggregateProcessedObjects(
        @Header("synchronizationId") String synchronizationId,
        @Header("objectType") TrackedObjectType objectType
    ) {
        MultiMap<String, CttObjectSynchronizationResult> objectResults = hazelcastInstance.getMultiMap(OBJECT_SYNCHRONIZATION_RESULTS_MULTIMAP);
        Map<TrackedObjectType, CttSynchronizationResultItem> resultItems = new LinkedHashMap<>();
        resultItems.put(objectType, new CttSynchronizationResultItem(objectType));
        getChildObjectTypes(objectType).forEach(type -> resultItems.put(type, new CttSynchronizationResultItem(type)));
        int countTotal = 0;
        for (TrackedObjectType type : List.copyOf(resultItems.keySet())) {
            Collection<CttObjectSynchronizationResult> results = objectResults.get(buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, type));
            for (CttObjectSynchronizationResult result : results) {
                CttSynchronizationResultItem resultItem = resultItems.getOrDefault(result.getObjectType(), resultItems.get(type));
                resultItem.addObjectSynchronizationResult(result);
                if (resultItem.getObjectType() == objectType && !result.isSynchronizationFailed()) {
                    countTotal++;
                }
            }
        }
        // The totals of child types were counted while their parents were synchronized.
        resultItems.get(objectType).setCountTotal(countTotal);
        return new ArrayList<>(resultItems.values());
    }

    public List<CttSynchronizationResultItem> finishSynchronizationResultItems(@Body List<CttSynchronizationResultItem> resultItems) {
        resultItems.forEach(resultItem -> resultItem.setFinished(true));
        return resultItems;
    }

    /**
     * Merges the items into the shared result under its lock and drops the collected object
     * results from the cluster.
     */
    public void mergeSynchronizationResultItemToSynchronizationResultSynchronized(
        @Header("synchronizationId") String synchronizationId,
        @Body List<CttSynchronizationResultItem> resultItems
    ) {
        processManager.processSynchronizationResult(
            synchronizationId,
            result -> resultItems.forEach(result::mergeResultItem),
            5, TimeUnit.MINUTES,
            "Couldn't acquire a lock for synchronization result " + synchronizationId + " to merge the object results",
            "Interrupted while merging the object results of synchronization " + synchronizationId
        );
        MultiMap<String, CttObjectSynchronizationResult> objectResults = hazelcastInstance.getMultiMap(OBJECT_SYNCHRONIZATION_RESULTS_MULTIMAP);
        resultItems.forEach(resultItem -> objectResults.remove(buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, resultItem.getObjectType())));
    }

    /**
     * Records why the synchronization of one object type failed; the run goes on with the other
     * types.
     */
    public void processFailedSynchronizationByObjectType(
        @Header("synchronizationId") String synchronizationId,
        @Header("objectType") TrackedObjectType objectType,
        Exchange exchange
    ) {
        Throwable cause = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Throwable.class);
        String errorMessage = cause != null ? ErrorMessageCollector.collectAndConsolidateErrorMessages(cause) : "Unknown error";
        log.warn("Synchronization of {} objects failed (synchronization {}): {}", objectType, synchronizationId, errorMessage);
        processManager.processSynchronizationResult(
            synchronizationId,
            result -> {
                CttSynchronizationResultItem resultItem = new CttSynchronizationResultItem(objectType);
                resultItem.setFinished(true);
                resultItem.getErrorMessages().add(errorMessage);
                result.mergeResultItem(resultItem);
                result.getWarnings().add(String.format("Synchronization of %s objects failed: %s", objectType.getTitle(), errorMessage));
            },
            5, TimeUnit.MINUTES,
            "Couldn't acquire a lock for synchronization result " + synchronizationId + " to record a failure",
            "Interrupted while recording a failure of synchronization " + synchronizationId
        );
    }

    /**
     * Adds the object types synchronized additionally (those with results) to the synchronized
     * types of the result.
     */
    public void enrichSyncResult(@Header("synchronizationId") String synchronizationId) {
        processManager.processSynchronizationResult(
            synchronizationId,
            result -> result.getObjectsInfo().values().forEach(resultItem -> result.getSynchronizedObjectTypes().add(resultItem.getObjectType())),
            5, TimeUnit.MINUTES,
            "Couldn't acquire a lock for synchronization result " + synchronizationId,
            "Interrupted while updating synchronization result " + synchronizationId
        );
    }

    public void processFailedSynchronization(@Header("synchronizationId") String synchronizationId, Exchange exchange) {
        Throwable cause = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Throwable.class);
        String errorMessage = cause != null ? ErrorMessageCollector.collectAndConsolidateErrorMessages(cause) : "Unknown error";
        log.error("Synchronization {} failed: {}", synchronizationId, errorMessage, cause);
        processManager.processSynchronizationResult(
            synchronizationId,
            result -> {
                result.setSynchronizationFailed(true);
                result.setErrorMessage(errorMessage);
            },
            5, TimeUnit.MINUTES,
            "Couldn't acquire a lock for synchronization result " + synchronizationId + " to record its failure",
            "Interrupted while recording the failure of synchronization " + synchronizationId
        );
    }

    /**
     * Ends the run (on success and failure): the result is marked finished, the agent is free for
     * the next run and the requester gets the finished event at the endpoint it named.
     */
    public void completeSynchronization(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        CttSynchronizationResult[] finishedResult = new CttSynchronizationResult[1];
        processManager.processSynchronizationResult(
            synchronizationId,
            result -> {
                result.setSynchronizationFinished(true);
                result.setEndDate(new Date());
                result.setStage(CttSynchronizationStage.SYNCHRONIZATION_FINISHED);
                finishedResult[0] = result;
            },
            5, TimeUnit.MINUTES,
            "Couldn't acquire a lock for synchronization result " + synchronizationId + " to complete it",
            "Interrupted while completing synchronization " + synchronizationId
        );
        processJoiner.releaseAgent(agent.getId(), synchronizationId);
        CttSynchronizationResult result = finishedResult[0];
        if (result == null) {
            return;
        }
        log.info("Synchronization {} of agent {} finished{}", synchronizationId, agent.getSystemId(), result.isSynchronizationFailed() ? " with failure" : "");
        Map<String, Object> eventHeaders = result.getSynchronizationFinishedEventHeaders();
        Object destination = eventHeaders.get(SynchronizationFinishedEvent.EventHeader.DESTINATION.name());
        if (destination != null) {
            SynchronizationFinishedEvent event = new SynchronizationFinishedEvent(
                synchronizationId, result.getAgentId(), result.getOrganizationId(), result.isSynchronizationFailed(), eventHeaders
            );
            producerTemplate.asyncSendBody(destination.toString(), event);
        }
    }

    /**
     * Refuses to go on after a synchronization that failed.
     */
    public void checkIfSynchronizationIsNotFailed(@Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent) {
        if (synchronizationFinishedEvent == null || synchronizationFinishedEvent.isSynchronizationFailed()) {
            throw new ApplicationException(String.format(
                "Synchronization %s failed",
                synchronizationFinishedEvent != null ? synchronizationFinishedEvent.getSynchronizationId() : ""
            ));
        }
    }

    private static Set<RegistryType> getRegistryTypesOfPlatform(Platform platform) {
        return switch (platform) {
            case CPI -> new LinkedHashSet<>(List.of(RegistryType.CLOUD_INTEGRATION, RegistryType.CLOUD_TPM, RegistryType.PARTNER_DIRECTORY,
                RegistryType.SECURITY_CONTENT, RegistryType.IRT_REGISTRY));
            case PRO -> new LinkedHashSet<>(List.of(RegistryType.REPOSITORY, RegistryType.INTEGRATION_DIRECTORY, RegistryType.PI_TPM, RegistryType.IRT_REGISTRY));
            case API_MANAGEMENT -> new LinkedHashSet<>(List.of(RegistryType.API_MANAGEMENT, RegistryType.IRT_REGISTRY));
            case API_HUB -> new LinkedHashSet<>(List.of(RegistryType.API_HUB));
        };
    }

    /**
     * The types synchronized together with objects of the type.
     */
    static Set<TrackedObjectType> getChildObjectTypes(TrackedObjectType objectType) {
        Set<TrackedObjectType> childTypes = EnumSet.noneOf(TrackedObjectType.class);
        if (TrackedObjectType.getCpiObjectTypesHavingLocalResources().contains(objectType)) {
            childTypes.addAll(TrackedObjectType.getCpiLocalResourceTypes());
        }
        if (objectType == TrackedObjectType.API_PROXY) {
            childTypes.addAll(TrackedObjectType.getApiManagementResourceObjectTypes());
        }
        if (objectType == TrackedObjectType.CLOUD_AGREEMENT) {
            childTypes.add(TrackedObjectType.CLOUD_B2B_SCENARIO);
        }
        TrackedObjectType childType = TrackedObjectType.getChildTypeByParentType(objectType);
        if (childType != null) {
            childTypes.add(childType);
        }
        return childTypes;
    }
}
