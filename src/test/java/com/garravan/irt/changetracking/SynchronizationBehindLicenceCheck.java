package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessJoiner;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessPipeline;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.AgentSearchService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.ProducerTemplate;

/**
 * A synchronization of an agent's objects as a user starts it, which the licence check refuses,
 * then run from the step after that check as the synchronization route
 * (TrackedObjectsSynchronizationProcessPipeline) goes on: a new result joined as the join route
 * does, then the route of the steps after its licence check, and the end of the run. The tests
 * enter the synchronization behind the licence check only this way.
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
        return start(agentId, "{}");
    }

    /**
     * Starts the synchronization the request (JSON of /api/ctt/agent/{id}/sync) asks for and
     * returns its result once the licence check refused it.
     */
    public static CttSynchronizationResult start(String agentId, String request) throws Exception {
        String started = RunningProgram.post("/api/ctt/agent/" + agentId + "/sync", request).body();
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
     * Runs the refused synchronization (its object types, filter and the endpoint of its finished
     * event) again from the step after the licence check and returns its finished result.
     */
    public static CttSynchronizationResult runAfterLicenceCheck(CttSynchronizationResult refused) throws Exception {
        Agent agent = RunningProgram.bean(AgentSearchService.class).getById(refused.getAgentId());
        TrackedObjectsSynchronizationService synchronizationService = RunningProgram.bean(TrackedObjectsSynchronizationService.class);
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setObjectTypes(refused.getSynchronizedObjectTypes());
        request.setTrackedObjectsSynchronizationFilter(refused.getTrackedObjectsSynchronizationFilter());
        request.setSynchronizationFinishedEventHeaders(refused.getSynchronizationFinishedEventHeaders());
        CttSynchronizationResult result = RunningProgram.bean(TrackedObjectsSynchronizationProcessJoiner.class).joinSynchronizations(
            synchronizationService.initCttSynchronizationResult(request, agent, synchronizationService.setRegistryTypesHeader(request, agent)));
        String synchronizationId = result.getSynchronizationResultId();

        Map<String, Object> headers = new HashMap<>();
        headers.put("agent", agent);
        headers.put("synchronizationId", synchronizationId);
        headers.put("updatedAgentObjectTypeToLastChangeDateEntries", result.getUpdatedAgentObjectTypeToLastChangeDateEntries());
        try {
            RunningProgram.bean(ProducerTemplate.class).sendBodyAndHeaders(TrackedObjectsSynchronizationProcessPipeline.CTT_SYNCHRONIZATION_AFTER_LICENCE_CHECK_ROUTE,
                result, headers);
        } finally {
            synchronizationService.completeSynchronization(synchronizationId, agent);
        }
        return RunningProgram.bean(HazelcastInstance.class).<String, CttSynchronizationResult>getMap(RESULTS).get(synchronizationId);
    }

    /**
     * Asserts that the run ended and no object type of it ended with failed objects or errors; the
     * IRT registry's types are left out, as this build reads not all of them (README).
     */
    public static void assertNoObjectTypeFailed(CttSynchronizationResult result) {
        assertThat(result.isSynchronizationFailed()).as(result.getErrorMessage()).isFalse();
        assertThat(result.getObjectsInfo().values())
            .filteredOn(item -> !TrackedObjectType.getIrtRegistryObjectTypes().contains(item.getObjectType()))
            .as(result.getWarnings().toString())
            .allSatisfy(item -> assertThat(item.getCountFailed() == 0 && item.getErrorMessages().isEmpty()).as(item.getObjectType().name()).isTrue());
    }
}
