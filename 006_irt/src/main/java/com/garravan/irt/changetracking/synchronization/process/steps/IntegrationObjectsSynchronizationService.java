package com.garravan.irt.changetracking.synchronization.process.steps;

import com.garravan.irt.changetracking.synchronization.execution.integrationobject.CloudTpmIntegrationObjectsSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.integrationobject.SyncObjectsContainer;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * The integration objects stage of a synchronization run: the integration objects (B2B scenarios
 * of Cloud Integration agents) derived from the synchronized tracked objects.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IntegrationObjectsSynchronizationService {

    private final CloudTpmIntegrationObjectsSynchronizationService cloudTpmIntegrationObjectsSynchronizationService;
    private final TrackedObjectsSynchronizationProcessManager processManager;
    private final HazelcastInstance hazelcastInstance;

    public void synchronizeIntegrationObjects(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        if (agent.getPlatform() != Platform.CPI || agent.isVirtual()) {
            return;
        }
        CttSynchronizationResult synchronizationResult = getSynchronizationResult(synchronizationId);
        if (synchronizationResult != null) {
            cloudTpmIntegrationObjectsSynchronizationService.syncWithAgent(agent, synchronizationResult, new SyncObjectsContainer());
        }
    }

    /**
     * Decentral adapter engines are a PI/PO concept; the agent model of the other platforms has
     * none.
     */
    public void enrichAgentModelWithDecentralAdapterEnginesIfNeeds(@Header("agent") Agent agent) {
        log.trace("#enrichAgentModelWithDecentralAdapterEnginesIfNeeds: agent={}", agent.getSystemId());
    }

    /**
     * The additional parameters of the integration objects are filled when they are synchronized.
     */
    public void fillIntegrationObjectsAdditionalParameters(@Header("agent") Agent agent) {
        log.trace("#fillIntegrationObjectsAdditionalParameters: agent={}", agent.getSystemId());
    }

    /**
     * A forced synchronization of integration objects is done once.
     */
    public void disableSynchronizeIntegrationObjectsForciblyFlag(@Header("synchronizationId") String synchronizationId) {
        processManager.processSynchronizationResult(
            synchronizationId,
            result -> result.setSynchronizeIntegrationObjectsForcibly(false),
            5, TimeUnit.MINUTES,
            "Couldn't acquire a lock for synchronization result " + synchronizationId,
            "Interrupted while updating synchronization result " + synchronizationId
        );
    }

    /**
     * Links PRO sender and receiver agreements to their integrated configurations; PRO only.
     */
    public void agreementsLinking(@Header("agent") Agent agent) {
        log.trace("#agreementsLinking: agent={}", agent.getSystemId());
    }

    private CttSynchronizationResult getSynchronizationResult(String synchronizationId) {
        return hazelcastInstance
            .<String, CttSynchronizationResult>getMap(TrackedObjectsSynchronizationProcessManager.CTT_AGENT_SYNCHRONIZATION_RESULTS_MAP)
            .get(synchronizationId);
    }
}
