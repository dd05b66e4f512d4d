package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.changetracking.synchronization.process.steps.CpiTrackedObjectsSynchronizationService;
import com.garravan.irt.changetracking.synchronization.process.steps.IntegrationObjectsSynchronizationService;
import com.garravan.irt.changetracking.synchronization.process.steps.NotSynchronizedTransportItemsHandler;
import com.garravan.irt.changetracking.synchronization.process.steps.TrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.service.AgentSearchService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.ProducerTemplate;

/**
 * A synchronization of an agent's objects as a user starts it, which the licence check refuses,
 * then run from the step after that check as the synchronization route goes on: the object types
 * of the run synchronized one by one (direct:commonCttObjectsSynchronizationRoute) with the
 * headers the route sets before.
 */
public final class SynchronizationBehindLicenceCheck {

    private static final String RESULTS = "cttAgentSynchronizationResults";

    private SynchronizationBehindLicenceCheck() {
    }

    /**
     * Starts the synchronization of all the agent's objects through the internal API and returns
     * its result once the licence check refused it.
     */
    public static CttSynchronizationResult start(String agentId) throws Exception {
        String started = RunningProgram.post("/api/ctt/agent/" + agentId + "/sync", "{}").body();
        return refused(started.replaceAll("(?s).*\"synchronizationResultId\"\\s*:\\s*\"([^\"]+)\".*", "$1"));
    }

    /**
     * The finished result of the synchronization, asserted to be refused for want of a licence.
     */
    public static CttSynchronizationResult refused(String synchronizationId) throws InterruptedException {
        IMap<String, CttSynchronizationResult> results = RunningProgram.bean(HazelcastInstance.class).getMap(RESULTS);
        for (int attempt = 0; attempt < 100 && (results.get(synchronizationId) == null || !results.get(synchronizationId).isSynchronizationFinished()); attempt++) {
            Thread.sleep(200);
        }
        CttSynchronizationResult result = results.get(synchronizationId);
        assertThat(result.isSynchronizationFailed()).isTrue();
        assertThat(result.getErrorMessage()).containsIgnoringCase("license");
        return result;
    }

    /**
     * Runs the refused synchronization (its object types and filter) again from the step after the
     * licence check, then its integration objects stage, and returns its result.
     */
    public static CttSynchronizationResult runAfterLicenceCheck(CttSynchronizationResult refused) {
        Agent agent = RunningProgram.bean(AgentSearchService.class).getById(refused.getAgentId());
        TrackedObjectsSynchronizationService synchronizationService = RunningProgram.bean(TrackedObjectsSynchronizationService.class);
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setObjectTypes(refused.getSynchronizedObjectTypes());
        request.setTrackedObjectsSynchronizationFilter(refused.getTrackedObjectsSynchronizationFilter());
        CttSynchronizationResult result = synchronizationService.initCttSynchronizationResult(request, agent, synchronizationService.setRegistryTypesHeader(request, agent));
        String synchronizationId = result.getSynchronizationResultId();
        IMap<String, CttSynchronizationResult> results = RunningProgram.bean(HazelcastInstance.class).getMap(RESULTS);
        results.set(synchronizationId, result);

        CpiTrackedObjectsSynchronizationService cpiService = RunningProgram.bean(CpiTrackedObjectsSynchronizationService.class);
        Map<String, Object> headers = new HashMap<>();
        headers.put("synchronizationId", synchronizationId);
        headers.put("agent", agent);
        headers.put("needToSynchronizePackages", cpiService.checkIfItNeedsToSynchronizePackages(result.getSynchronizedObjectTypes()));
        headers.put("trackedObjectsSynchronizationFilter", result.getTrackedObjectsSynchronizationFilter());
        headers.put("forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects", false);
        headers.put("forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects", false);
        headers.put("packageNameToCpiArtifacts", new HashMap<>());
        headers.put("artifactReferencesThatShouldBeSynchronized", ConcurrentHashMap.newKeySet());
        headers.put("tpmObjectReferencesThatShouldBeSynchronized", ConcurrentHashMap.newKeySet());
        headers.put("objectTypeToAlreadySynchronizedObjectNames", new ConcurrentHashMap<>());
        headers.put("integrationRuntimeArtifacts", cpiService.loadIntegrationRuntimeArtifactsForCpiAgent(agent));
        RunningProgram.bean(ProducerTemplate.class).sendBodyAndHeaders("direct:commonCttObjectsSynchronizationRoute",
            synchronizationService.getObjectTypesForMainSynchronizationAlgorithm(synchronizationId, agent, result), headers);
        RunningProgram.bean(IntegrationObjectsSynchronizationService.class).synchronizeIntegrationObjects(synchronizationId, agent);
        // the transport items that waited for this synchronization are linked to the objects it found
        RunningProgram.bean(NotSynchronizedTransportItemsHandler.class).checkNotSynchronizedTransportItems(agent);
        return results.remove(synchronizationId);
    }

    /**
     * The steps the synchronization route runs after the objects of a run: the linking of the
     * tracked objects, the agent's integration objects made from its synchronized objects, then
     * (PI/PO) the agreements linking.
     */
    public static void integrationObjects(CttSynchronizationResult result) {
        Agent agent = RunningProgram.bean(AgentSearchService.class).getById(result.getAgentId());
        IntegrationObjectsSynchronizationService service = RunningProgram.bean(IntegrationObjectsSynchronizationService.class);
        // the Cloud Integration step reads the result of the run from the results map
        IMap<String, CttSynchronizationResult> results = RunningProgram.bean(HazelcastInstance.class).getMap(RESULTS);
        results.set(result.getSynchronizationResultId(), result);
        try {
            RunningProgram.bean(TrackedObjectsLinkingService.class).buildLinksBetweenTrackedObjects(result.getSynchronizationResultId(), agent);
            service.synchronizeIntegrationObjects(result.getSynchronizationResultId(), agent);
            if (agent.getPlatform() == Platform.PRO) {
                service.agreementsLinking(agent);
            }
        } finally {
            results.remove(result.getSynchronizationResultId());
        }
    }
}
