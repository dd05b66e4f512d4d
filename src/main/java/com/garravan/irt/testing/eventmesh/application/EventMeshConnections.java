package com.garravan.irt.testing.eventmesh.application;

import com.garravan.integration.cpi.client.EventMeshClient;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Agent.EventMeshMessageClientSettings.EventMeshComponent;
import com.garravan.irt.testing.eventmesh.application.exception.EventMeshException;
import com.garravan.irt.util.cipher.GarravanCipher;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the connection to one Event Mesh component (messaging or management) from the agent's settings; the
 * stored client secret is decrypted here.
 */
public final class EventMeshConnections {

    private EventMeshConnections() {
    }

    public static EventMeshClient.Connection of(Agent agent, EventMeshComponent component) {
        Agent.EventMeshMessageClientSettings settings = agent.getDeserializedAdditionalData().getEventMeshMessageClientSettings().stream()
            .filter(candidate -> candidate != null && candidate.getEventMeshComponent() == component)
            .findFirst()
            .orElseThrow(() -> new EventMeshException(String.format("Agent %s has no Event Mesh %s settings", agent.getSystemId(), component)));
        if (StringUtils.isAnyBlank(settings.getUrl(), settings.getTokenUrl(), settings.getClientId(), settings.getClientSecret())) {
            throw new EventMeshException(String.format("Event Mesh %s settings of agent %s are incomplete", component, agent.getSystemId()));
        }
        String clientSecret = GarravanCipher.create().decrypt(settings.getClientSecret());
        return new EventMeshClient.Connection(StringUtils.removeEnd(settings.getUrl(), "/"), settings.getTokenUrl(), settings.getClientId(), clientSecret);
    }
}
