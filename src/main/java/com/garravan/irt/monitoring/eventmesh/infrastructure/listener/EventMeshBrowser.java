package com.garravan.irt.monitoring.eventmesh.infrastructure.listener;

import com.garravan.integration.cpi.client.EventMeshClient;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Agent.EventMeshMessageClientSettings.EventMeshComponent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.rest.publicapi.v1.dto.eventMesh.EventMeshBrowseResponseV1;
import com.garravan.irt.rest.publicapi.v1.dto.eventMesh.EventMeshBrowseResponseV1.EventMeshMessageV1;
import com.garravan.irt.testing.eventmesh.application.EventMeshConnections;

import java.util.LinkedHashMap;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Looks into a queue of an agent's Event Mesh: consumes with QoS 1 and does not acknowledge, so the messages stay in
 * the queue and are redelivered.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class EventMeshBrowser {

    private static final int MAX_PEEKED_MESSAGES = 20;

    private final EventMeshClient eventMeshClient;
    private final AgentDao agentDao;

    public EventMeshBrowseResponseV1 peekMessages(String queueName, String agentId, String organizationId) {
        log.debug("#peekMessages: queueName={}, agentId={}", queueName, agentId);
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found.", agentId));
        }
        List<EventMeshMessageV1> messages = eventMeshClient.consumeWithoutAcknowledge(
                EventMeshConnections.of(agent, EventMeshComponent.MESSAGING), queueName, MAX_PEEKED_MESSAGES)
            .stream()
            .map(message -> new EventMeshMessageV1(message.messageId(), correlationIdOf(message), new LinkedHashMap<>(message.headers()), message.body()))
            .toList();
        return new EventMeshBrowseResponseV1(queueName, new java.util.ArrayList<>(messages));
    }

    private static String correlationIdOf(EventMeshClient.Message message) {
        for (String name : List.of("SAP_MplCorrelationId", "x-correlation-id")) {
            for (var entry : message.headers().entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return String.valueOf(entry.getValue());
                }
            }
        }
        return null;
    }
}
