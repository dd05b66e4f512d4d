package com.garravan.irt.testing.eventmesh.infrastructure.publisher;

import com.garravan.integration.cpi.client.EventMeshClient;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Agent.EventMeshMessageClientSettings.EventMeshComponent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.testing.eventmesh.application.EventMeshConnections;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Publishes messages to a topic or a queue of an agent's Event Mesh through the messaging API.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class EventMeshPublisher {

    /**
     * Header Cloud Integration reads to correlate the message processing logs.
     */
    static final String SAP_CORRELATION_ID_HEADER = "SAP_MplCorrelationId";
    static final String CORRELATION_ID_HEADER = "x-correlation-id";

    private final EventMeshClient eventMeshClient;
    private final AgentDao agentDao;

    public void sendMessageToTopic(String topic, String content, Map<String, String> headers, String correlationId,
                                   boolean useSapCorrelationId, String agentSystemId, String organizationId) {
        log.debug("#sendMessageToTopic: topic={}, agentSystemId={}, correlationId={}", topic, agentSystemId, correlationId);
        Agent agent = getAgent(agentSystemId, organizationId);
        eventMeshClient.publishToTopic(EventMeshConnections.of(agent, EventMeshComponent.MESSAGING), topic, content,
            buildHeaders(headers, correlationId, useSapCorrelationId));
    }

    public void sendMessageToQueue(String queue, String content, String agentSystemId, String correlationId,
                                   boolean useSapCorrelationId, String organizationId) {
        log.debug("#sendMessageToQueue: queue={}, agentSystemId={}, correlationId={}", queue, agentSystemId, correlationId);
        Agent agent = getAgent(agentSystemId, organizationId);
        eventMeshClient.publishToQueue(EventMeshConnections.of(agent, EventMeshComponent.MESSAGING), queue, content,
            buildHeaders(null, correlationId, useSapCorrelationId));
    }

    private Agent getAgent(String agentSystemId, String organizationId) {
        Agent agent = agentDao.getBySystemIdAndOrganizationId(agentSystemId, organizationId);
        if (agent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found.", agentSystemId));
        }
        return agent;
    }

    /**
     * The correlation id goes under the SAP header when asked (a new one is made if none is given), else under the
     * plain header when given.
     */
    private static Map<String, String> buildHeaders(Map<String, String> headers, String correlationId, boolean useSapCorrelationId) {
        Map<String, String> result = headers != null ? new LinkedHashMap<>(headers) : new LinkedHashMap<>();
        if (useSapCorrelationId) {
            result.put(SAP_CORRELATION_ID_HEADER, StringUtils.isNotBlank(correlationId) ? correlationId : UUID.randomUUID().toString());
        } else if (StringUtils.isNotBlank(correlationId)) {
            result.put(CORRELATION_ID_HEADER, correlationId);
        }
        return result;
    }
}
