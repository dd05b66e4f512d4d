package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationStage;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.springframework.stereotype.Service;

import static com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager.CTT_AGENT_SYNCHRONIZATION_RESULTS_MAP;

/**
 * Lets one synchronization run per agent at a time: a request for an agent whose synchronization
 * is still running joins that run (its result is returned and nothing new starts); otherwise the
 * request's result is registered in the cluster as the agent's running synchronization, ready to
 * start.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationProcessJoiner {

    static final String CTT_RUNNING_SYNCHRONIZATIONS_MAP = "cttRunningAgentSynchronizations";

    private final HazelcastInstance hazelcastInstance;

    public CttSynchronizationResult joinSynchronizations(@Body CttSynchronizationResult synchronizationResult) {
        IMap<String, String> runningSynchronizations = hazelcastInstance.getMap(CTT_RUNNING_SYNCHRONIZATIONS_MAP);
        IMap<String, CttSynchronizationResult> synchronizationResults = hazelcastInstance.getMap(CTT_AGENT_SYNCHRONIZATION_RESULTS_MAP);
        String agentId = synchronizationResult.getAgentId();
        runningSynchronizations.lock(agentId);
        try {
            String runningSynchronizationId = runningSynchronizations.get(agentId);
            if (runningSynchronizationId != null) {
                CttSynchronizationResult runningSynchronization = synchronizationResults.get(runningSynchronizationId);
                if (runningSynchronization != null && !runningSynchronization.isSynchronizationFinished()) {
                    log.info("Synchronization {} of agent {} joins the running synchronization {}",
                        synchronizationResult.getSynchronizationResultId(), agentId, runningSynchronizationId);
                    return runningSynchronization;
                }
            }
            synchronizationResult.setStage(CttSynchronizationStage.READY_TO_START);
            synchronizationResults.set(synchronizationResult.getSynchronizationResultId(), synchronizationResult);
            runningSynchronizations.set(agentId, synchronizationResult.getSynchronizationResultId());
            return synchronizationResult;
        } finally {
            runningSynchronizations.unlock(agentId);
        }
    }

    /**
     * Frees the agent for the next synchronization once the given one has ended.
     */
    public void releaseAgent(String agentId, String synchronizationId) {
        IMap<String, String> runningSynchronizations = hazelcastInstance.getMap(CTT_RUNNING_SYNCHRONIZATIONS_MAP);
        runningSynchronizations.lock(agentId);
        try {
            if (synchronizationId.equals(runningSynchronizations.get(agentId))) {
                runningSynchronizations.delete(agentId);
            }
        } finally {
            runningSynchronizations.unlock(agentId);
        }
    }
}
