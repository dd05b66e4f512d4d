package com.garravan.irt.common.integration;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.message_sender.MessageSendingAdditionalProperties;
import com.garravan.irt.common.model.Agent;

import org.apache.commons.lang3.StringUtils;

/**
 * How test messages are sent to an agent's endpoints, and the keys under which the HTTP clients
 * and CSRF tokens of that sending are cached (per agent and runtime location).
 */
public final class MessageSendingUtils {

    private static final String OAUTH_KEY_SUFFIX = "_messageSendingOAuth";
    private static final String BASIC_KEY_SUFFIX = "_messageSendingBasic";

    private MessageSendingUtils() {
    }

    public static String buildKeyForMessageSendingUsingOAuthAuthentication(String agentId, String runtimeLocationId) {
        return agentId + runtimeLocationPart(runtimeLocationId) + OAUTH_KEY_SUFFIX;
    }

    public static String buildKeyForMessageSendingUtilsBasicAuthentication(String agentId, String runtimeLocationId) {
        return agentId + runtimeLocationPart(runtimeLocationId) + BASIC_KEY_SUFFIX;
    }

    /**
     * An agent that authenticates with OAuth sends with client credentials against its OAuth url;
     * any other agent sends with basic authentication.
     */
    public static MessageSendingAdditionalProperties createMessageSendingAdditionalPropertiesByAgent(
        Agent agent,
        String runtimeLocationId,
        boolean csrfProtected
    ) {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        if (AuthenticationType.OAUTH.equals(additionalData.getAuthenticationType())) {
            return MessageSendingAdditionalProperties.oauth(
                additionalData.getOauthUrl(),
                buildKeyForMessageSendingUsingOAuthAuthentication(agent.getId(), runtimeLocationId),
                csrfProtected
            );
        }
        return MessageSendingAdditionalProperties.basic(
            buildKeyForMessageSendingUtilsBasicAuthentication(agent.getId(), runtimeLocationId),
            csrfProtected
        );
    }

    private static String runtimeLocationPart(String runtimeLocationId) {
        return StringUtils.isNotBlank(runtimeLocationId) ? "_" + runtimeLocationId : "";
    }
}
