package com.garravan.irt.changetracking.synchronization.process.steps;

import com.garravan.irt.changetracking.synchronization.execution.linking.cpi.CloudTpmTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.execution.linking.pi.ProOperationMappingsLinkingService;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * The linking stage of a synchronization run: the links between the tracked objects synchronized
 * in the run (for Cloud Integration agents: between the Trading Partner Management objects and to
 * the iFlows they call; for PI/PO agents: the operation mappings with their mapping programs).
 */
@Service
@RequiredArgsConstructor
public class TrackedObjectsLinkingService {

    private final CloudTpmTrackedObjectsLinkingService cloudTpmTrackedObjectsLinkingService;
    private final ProOperationMappingsLinkingService proOperationMappingsLinkingService;
    private final HazelcastInstance hazelcastInstance;

    public void buildLinksBetweenTrackedObjects(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        if (agent.getPlatform() != Platform.CPI) {
            return;
        }
        CttSynchronizationResult synchronizationResult = hazelcastInstance
            .<String, CttSynchronizationResult>getMap(TrackedObjectsSynchronizationProcessManager.CTT_AGENT_SYNCHRONIZATION_RESULTS_MAP)
            .get(synchronizationId);
        if (synchronizationResult != null) {
            cloudTpmTrackedObjectsLinkingService.buildLinksBetweenTpmTrackedObjects(synchronizationResult, agent);
        }
    }

    /**
     * Links the operation mappings of a PI/PO agent synchronized in the run with the stored repository objects their
     * payloads name as mapping programs.
     */
    public void linkPiChildObjectsWithPayloads(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        if (agent.getPlatform() != Platform.PRO) {
            return;
        }
        CttSynchronizationResult synchronizationResult = hazelcastInstance
            .<String, CttSynchronizationResult>getMap(TrackedObjectsSynchronizationProcessManager.CTT_AGENT_SYNCHRONIZATION_RESULTS_MAP)
            .get(synchronizationId);
        if (synchronizationResult != null) {
            proOperationMappingsLinkingService.linkOperationMappingsWithMappingPrograms(synchronizationResult, agent);
        }
    }
}
