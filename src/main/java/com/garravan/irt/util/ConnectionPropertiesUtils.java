package com.garravan.irt.util;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.util.cipher.GarravanCipher;

import org.apache.commons.lang3.StringUtils;

/**
 * Connection settings of an agent for the clients that call it, with the stored password
 * decrypted.
 */
public final class ConnectionPropertiesUtils {

    private ConnectionPropertiesUtils() {
    }

    public static ConnectionProperties extractConnectionPropertiesFromAgent(Agent agent) {
        ConnectionProperties connectionProperties = agent.toConnectionProperties();
        if (StringUtils.isNotBlank(connectionProperties.getPassword())) {
            connectionProperties.setPassword(GarravanCipher.create().decrypt(connectionProperties.getPassword()));
        }
        return connectionProperties;
    }

    /**
     * As {@link #extractConnectionPropertiesFromAgent(Agent)}; for cloud platforms a missing
     * protocol or port defaults to https on 443.
     */
    public static ConnectionProperties extractConnectionPropertiesFromAgentUsingPlatformType(Agent agent) {
        ConnectionProperties connectionProperties = extractConnectionPropertiesFromAgent(agent);
        if (!Platform.PRO.equals(agent.getPlatform())) {
            if (StringUtils.isBlank(connectionProperties.getProtocol())) {
                connectionProperties.setProtocol("https");
            }
            if (StringUtils.isBlank(connectionProperties.getPort())) {
                connectionProperties.setPort("443");
            }
        }
        return connectionProperties;
    }
}
