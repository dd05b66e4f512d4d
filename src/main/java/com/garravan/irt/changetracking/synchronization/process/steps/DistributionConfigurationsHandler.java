package com.garravan.irt.changetracking.synchronization.process.steps;

import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * The distribution configuration stage of a synchronization run of a Cloud Integration agent:
 * distribution configurations copy the configuration of a source iFlow to target iFlows. When
 * iFlows changed in the run and automatic updates are not switched off, the run gets a warning
 * that the configurations of the changed iFlows have to be distributed again.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DistributionConfigurationsHandler {

    private final TrackedObjectsSynchronizationProcessManager processManager;
    private final HazelcastInstance hazelcastInstance;

    public void checkAndUpdateDistributionConfigurations(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Header("dontUpdateCpiIFlowDistributionConfigurationAutomatically") Boolean dontUpdateAutomatically
    ) {
        if (Boolean.TRUE.equals(dontUpdateAutomatically)) {
            return;
        }
        CttSynchronizationResult synchronizationResult = hazelcastInstance
            .<String, CttSynchronizationResult>getMap(TrackedObjectsSynchronizationProcessManager.CTT_AGENT_SYNCHRONIZATION_RESULTS_MAP)
            .get(synchronizationId);
        if (synchronizationResult == null) {
            return;
        }
        CttSynchronizationResultItem iflowResultItem = synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CPI_IFLOW);
        CttSynchronizationResultItem distributionConfigResultItem = synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CPI_IFLOW_DISTRIBUTION_CONFIG);
        if (iflowResultItem == null || distributionConfigResultItem == null || iflowResultItem.getUpdatedObjectIds().isEmpty()) {
            return;
        }
        String warning = String.format(
            "%d iFlows of agent %s changed; check the distribution configurations whose source iFlows changed",
            iflowResultItem.getUpdatedObjectIds().size(), agent.getSystemId()
        );
        log.info(warning);
        processManager.addWarningToSynchronizationResult(synchronizationId, warning);
    }
}
