/*
 * Prepares Agent models before they are used. It builds an API hub agent from a request with fixed
 * connection settings, adds default ignore-file entries, switches off B2B flags for agents that
 * are not integration suite, and registers an OAuth client for IDP signing. Only
 * registerIdpApiClient needs the injected IrtOauthClientService; the other helpers are static and
 * change the passed Agent directly.
 */
package com.garravan.irt.service.agent;

import com.garravan.irt.common.dto.request.RegisterOauthClientRequest;
import com.garravan.irt.common.dto.response.RegisterOauthClientResponse;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.service.configuration.IrtOauthClientService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class AgentModelInitializationService {

    private final IrtOauthClientService irtOauthClientService;

    /**
     * Returns a new Agent rather than changing the request. The connection is always https to
     * api.sap.com on port 443 with platform API_HUB and cloud type CLOUD_FOUNDRY. Only the id,
     * system id, credentials and the synchronization settings are copied from the request.
     */
    public static Agent createApiHubAgent(Agent agentFromRequest) {
        Agent agent = new Agent();
        agent.setProtocol(Protocol.https);
        agent.setHost("api.sap.com");
        agent.setPort(443);
        agent.setPlatform(Platform.API_HUB);
        agent.setId(agentFromRequest.getId());
        agent.setSystemId(agentFromRequest.getSystemId());
        agent.setUsername(agentFromRequest.getUsername());
        agent.setPassword(agentFromRequest.getPassword());
        agent.getDeserializedAdditionalData().setCloudPlatformType(Agent.CloudPlatformType.CLOUD_FOUNDRY);
        agent.getDeserializedAdditionalData().setAutomaticCttSynchronizationEnabled(agentFromRequest.getDeserializedAdditionalData().isAutomaticCttSynchronizationEnabled());
        agent.getDeserializedAdditionalData().setProcessAutomaticCttSynchronizationForcibly(agentFromRequest.getDeserializedAdditionalData().isProcessAutomaticCttSynchronizationForcibly());
        agent.getDeserializedAdditionalData().setSynchronizationCronExpression(agentFromRequest.getDeserializedAdditionalData().getSynchronizationCronExpression());
        return agent;
    }

    /**
     * An existing set is extended in place; otherwise a new HashSet is created and attached.
     * Because it is a set, calling this again adds no duplicate entries.
     */
    public static void addDefaultIgnoreFiles(Agent agent) {
        Set<String> ignoreFiles = agent.getDeserializedAdditionalData().getIgnoreFiles();
        if (ignoreFiles == null) {
            ignoreFiles = new HashSet<>();
        }
        ignoreFiles.add("src/test");
        ignoreFiles.add("build.gradle");
        ignoreFiles.add("gradle.properties");
        ignoreFiles.add("settings.gradle");
        ignoreFiles.add("Documentation.xlsx");
        ignoreFiles.add("pipeline-validation.txt");
        agent.getDeserializedAdditionalData().setIgnoreFiles(ignoreFiles);
    }

    public static void disableB2bFlagsIfNotIntegrationSuite(Agent agent) {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        //B2B require IS access only
        if (additionalData.isIntegrationSuite()) {
            return;
        }
        additionalData.setEnableB2b(false);
        additionalData.setEnableB2bSimulation(false);
    }

    /**
     * The client is named after the agent's system id and asked only for the "idp:sign" scope. Its
     * returned id and secret are stored as is on the agent. The encrypt methods in
     * AgentFieldsEncryptor include IdpApiClientSecret.
     */
    public void registerIdpApiClient(Agent agent, String organizationId, String currentUserName) {
        RegisterOauthClientRequest registerOauthClientRequest = new RegisterOauthClientRequest();
        registerOauthClientRequest.setClientName(String.format("idp:sign for %s", agent.getSystemId()));
        registerOauthClientRequest.setScopes(Collections.singletonList("idp:sign"));
        RegisterOauthClientResponse registerOauthClientResponse = irtOauthClientService.registerOauthClient(
                registerOauthClientRequest, organizationId, currentUserName);
        agent.getDeserializedAdditionalData().setIdpApiClientId(registerOauthClientResponse.getClientId());
        agent.getDeserializedAdditionalData().setIdpApiClientSecret(registerOauthClientResponse.getClientSecret());
    }
}
