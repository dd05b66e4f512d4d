package com.garravan.irt.testing.eventmesh.application;

import com.garravan.integration.cpi.client.EventMeshClient;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Agent.EventMeshMessageClientSettings.EventMeshComponent;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Creates and deletes queues in the agent's Event Mesh through the management API.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class EventMeshCrudService {

    private final EventMeshClient eventMeshClient;

    public void createQueue(String queueName, Agent agent) {
        log.debug("#createQueue: queueName={}, agent={}", queueName, agent.getSystemId());
        eventMeshClient.createQueue(EventMeshConnections.of(agent, EventMeshComponent.MANAGEMENT), queueName);
    }

    /**
     * Deletes the queue; a failure is logged only, as it is called from cleanup code.
     */
    public void deleteQueue(String queueName, Agent agent) {
        log.debug("#deleteQueue: queueName={}, agent={}", queueName, agent.getSystemId());
        try {
            eventMeshClient.deleteQueue(EventMeshConnections.of(agent, EventMeshComponent.MANAGEMENT), queueName);
        } catch (Exception e) {
            log.warn("Event Mesh queue {} of agent {} could not be deleted: {}", queueName, agent.getSystemId(), e.getMessage());
        }
    }
}
