package com.garravan.irt.changetracking.synchronization.process.steps;

import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * The steps of a synchronization run particular to PI/PO (PRO) agents. For the other platforms
 * they do nothing.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PiTrackedObjectsSynchronizationService {

    private final HazelcastInstance hazelcastInstance;

    /**
     * Nothing in the sources says which properties of a PRO agent are read from its system before a run: the
     * agent is used as stored (README).
     */
    public void tryToUpdateAgentWithRelevantAdditionalProperties(@Header("agent") Agent agent) {
        log.debug("#tryToUpdateAgentWithRelevantAdditionalProperties: agent={}", agent.getSystemId());
    }

    /**
     * The IRT registry object types of a PRO agent requested for the run: they are synchronized
     * after the repository and directory objects they refer to. Empty for the other platforms.
     */
    public List<TrackedObjectType> addPiAdditionalObjectTypes(
        @Header("agent") Agent agent,
        @Header("synchronizationId") String synchronizationId
    ) {
        if (agent.getPlatform() != Platform.PRO) {
            return new ArrayList<>();
        }
        CttSynchronizationResult synchronizationResult = hazelcastInstance
            .<String, CttSynchronizationResult>getMap(TrackedObjectsSynchronizationProcessManager.CTT_AGENT_SYNCHRONIZATION_RESULTS_MAP)
            .get(synchronizationId);
        if (synchronizationResult == null) {
            return new ArrayList<>();
        }
        return TrackedObjectType.getIrtRegistryObjectTypesByPlatform(Platform.PRO).stream()
            .filter(synchronizationResult.getSynchronizedObjectTypes()::contains)
            .filter(type -> {
                var resultItem = synchronizationResult.getObjectInfoByObjectType(type);
                return resultItem == null || !resultItem.isFinished();
            })
            .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Links between PRO communication channels and their systems by name; PRO only.
     */
    public void initObjectNameLinksBetweenChannelsAndSystems(@Header("agent") Agent agent) {
        if (agent.getPlatform() == Platform.PRO) {
            log.debug("Channel to system name links of agent {} are kept as synchronized", agent.getSystemId());
        }
    }
}
