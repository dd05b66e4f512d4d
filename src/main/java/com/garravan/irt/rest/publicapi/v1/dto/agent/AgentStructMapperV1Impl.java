/*
 * Converts between the public v1 agent request and response objects and the internal Agent model.
 * The model splits its settings between top-level connection fields and a nested
 * Agent.AdditionalData object. Creation and update requests become a fresh Agent by copying every
 * field, with the nested settings built by a companion helper. An update request can instead be
 * merged into an existing Agent, where request fields left null keep the target's current values.
 * The reverse direction flattens Agent and its AdditionalData into one AgentV1, reading each
 * nested value through a per-field reader that yields null when AdditionalData is absent.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agent;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.WebApiAccessMode;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProSystemVersion;

/**
 * Holds no fields, so each call depends only on its arguments. Three mapping rules live here side
 * by side: full copy for creation, full copy for update, and null-skipping merge for update. A new
 * setting has to be added to each helper that matches its direction, or it is silently dropped on
 * that path.
 */
public class AgentStructMapperV1Impl implements AgentStructMapperV1 {

    /**
     * Builds a new Agent from a creation request: eight top-level values plus the nested settings.
     * The id is never set on this path, so the returned Agent carries whatever id its constructor
     * leaves.
     */
    @Override
    public Agent agentCreationRequestV1ToAgent(AgentCreationRequestV1 request) {
        // A null request gives a null Agent rather than an empty one, so callers must check the
        // result before reading it.
        if ( request == null ) {
            return null;
        }

        Agent agent = new Agent();

        // The nested settings are built first by agentCreationRequestV1ToAdditionalData. That
        // helper returns null only for a null argument, and the request is non-null here, so the
        // Agent always receives a fresh AdditionalData on this path.
        agent.setDeserializedAdditionalData( agentCreationRequestV1ToAdditionalData( request ) );
        // These seven values are copied without any null check, unlike virtual below, so a value
        // the request omits reaches the setter as null.
        agent.setPlatform( request.getPlatform() );
        agent.setSystemId( request.getSystemId() );
        agent.setHost( request.getHost() );
        agent.setPort( request.getPort() );
        agent.setProtocol( request.getProtocol() );
        agent.setUsername( request.getUsername() );
        agent.setPassword( request.getPassword() );
        // Virtual is the only top-level value guarded here. When the request leaves it null the
        // setter is skipped, and the Agent keeps the value its constructor gave it.
        if ( request.getVirtual() != null ) {
            agent.setVirtual( request.getVirtual() );
        }

        return agent;
    }

    /**
     * Builds a new Agent from an update request for full replacement. No stored Agent is read, so
     * every value the client omitted is null in the result, apart from the guarded flags. Example:
     * a request with host "h2", port null and enableB2b true yields host "h2", port null and
     * enableB2b true. mergeAgentUpdateRequestV1IntoAgent handles the same request differently by
     * keeping old values.
     */
    @Override
    public Agent agentUpdateRequestV1ToAgent(AgentUpdateRequestV1 request) {
        // Same null contract as the creation mapping: a null request gives null, not an empty
        // Agent.
        if ( request == null ) {
            return null;
        }

        Agent agent = new Agent();

        // Nested settings come from agentUpdateRequestV1ToAdditionalData. It replaces the whole
        // AdditionalData, so a nested value missing from the request is not inherited from
        // anywhere.
        agent.setDeserializedAdditionalData( agentUpdateRequestV1ToAdditionalData( request ) );
        // Unlike creation, the id is copied, so the result can be tied to an existing record. A
        // null id in the request stays null in the Agent.
        agent.setId( request.getId() );
        agent.setPlatform( request.getPlatform() );
        agent.setSystemId( request.getSystemId() );
        agent.setHost( request.getHost() );
        agent.setPort( request.getPort() );
        agent.setProtocol( request.getProtocol() );
        agent.setUsername( request.getUsername() );
        agent.setPassword( request.getPassword() );
        // Virtual is guarded exactly as in the creation mapping, so a null request value leaves
        // the constructor default.
        if ( request.getVirtual() != null ) {
            agent.setVirtual( request.getVirtual() );
        }

        return agent;
    }

    /**
     * Applies an update request to an existing Agent in place, as a partial update: each field is
     * written only when the request value is non-null. Example: target host "h1", port 8080,
     * jmsHost "j1", enableB2b false; request host "h2", port null, jmsHost null, enableB2b true.
     * The result is host "h2", port 8080, jmsHost "j1", enableB2b true. A client therefore cannot
     * clear a value to null through this method.
     */
    @Override
    public void mergeAgentUpdateRequestV1IntoAgent(AgentUpdateRequestV1 request, Agent agent) {
        // With a null request the method returns before touching agent. A null agent only fails
        // once the request is non-null, at the AdditionalData read just below.
        if ( request == null ) {
            return;
        }

        // The nested merge writes into the target object instead of returning one, so an Agent
        // without AdditionalData gets an empty one first; otherwise the helper would be handed
        // null. Nested values are merged before top-level ones, but the two groups touch separate
        // objects, so this order does not change the outcome.
        if ( agent.getDeserializedAdditionalData() == null ) {
            agent.setDeserializedAdditionalData( new Agent.AdditionalData() );
        }
        // The merge helper writes straight into the AdditionalData instance the Agent already
        // holds, so no setter call is needed afterwards.
        agentUpdateRequestV1ToAdditionalData1( request, agent.getDeserializedAdditionalData() );

        // A non-null request id overwrites the target's id, while a null id keeps the current one.
        // Callers that look the Agent up by id get whatever id the request carried after this
        // line.
        if ( request.getId() != null ) {
            agent.setId( request.getId() );
        }
        // Each top-level value from here on follows the same keep-on-null rule, with the request
        // value replacing the old one only when present.
        if ( request.getPlatform() != null ) {
            agent.setPlatform( request.getPlatform() );
        }
        if ( request.getSystemId() != null ) {
            agent.setSystemId( request.getSystemId() );
        }
        if ( request.getHost() != null ) {
            agent.setHost( request.getHost() );
        }
        if ( request.getPort() != null ) {
            agent.setPort( request.getPort() );
        }
        if ( request.getProtocol() != null ) {
            agent.setProtocol( request.getProtocol() );
        }
        if ( request.getUsername() != null ) {
            agent.setUsername( request.getUsername() );
        }
        // The password follows the same rule, so omitting it in an update keeps the stored value
        // instead of blanking it.
        if ( request.getPassword() != null ) {
            agent.setPassword( request.getPassword() );
        }
        // Virtual gets the same guard here as in the other mappings, so all three paths agree that
        // null means "not given".
        if ( request.getVirtual() != null ) {
            agent.setVirtual( request.getVirtual() );
        }
    }

    /**
     * Flattens an Agent into one AgentV1. Forty nested values are read through the private readers
     * at the end of the class, then nine top-level values are copied directly. Example: an Agent
     * with host "h1" and no AdditionalData gives an AgentV1 with host "h1" and every one of the
     * forty nested fields null, with no exception thrown.
     */
    @Override
    public AgentV1 agentToAgentV1(Agent agent) {
        // A null Agent maps to a null AgentV1. This early return is also what lets every reader
        // below dereference agent without its own check.
        if ( agent == null ) {
            return null;
        }

        AgentV1 agentV1 = new AgentV1();

        // Each reader fetches getDeserializedAdditionalData again and returns null when it is
        // absent. That way a missing nested object blanks only the nested fields, and the
        // top-level copy below still runs.
        agentV1.setDefaultSplitterScenarioId( agentDeserializedAdditionalDataDefaultSplitterScenarioId( agent ) );
        agentV1.setPoolingCronExpression( agentDeserializedAdditionalDataPoolingCronExpression( agent ) );
        agentV1.setTrackedObjectsSynchronizationCronExpression( agentDeserializedAdditionalDataSynchronizationCronExpression( agent ) );
        agentV1.setProSystemVersion( agentDeserializedAdditionalDataProSystemVersion( agent ) );
        agentV1.setProMessagesRetrievingWay( agentDeserializedAdditionalDataProMessagesRetrievingWay( agent ) );
        // Flag values arrive through Boolean readers, so the DTO gets null rather than false when
        // AdditionalData is missing.
        agentV1.setJmsIntegrationEnabled( agentDeserializedAdditionalDataJmsIntegrationEnabled( agent ) );
        agentV1.setJmsHost( agentDeserializedAdditionalDataJmsHost( agent ) );
        agentV1.setJmsPort( agentDeserializedAdditionalDataJmsPort( agent ) );
        agentV1.setWsPollingEnabled( agentDeserializedAdditionalDataProdWsPollingEnabled( agent ) );
        agentV1.setProMessagesDownloadingWay( agentDeserializedAdditionalDataProMessagesDownloadingWay( agent ) );
        agentV1.setAutomaticTrackedObjectsSynchronizationEnabled( agentDeserializedAdditionalDataAutomaticCttSynchronizationEnabled( agent ) );
        agentV1.setProcessAutomaticTrackedObjectsSynchronizationForcibly( agentDeserializedAdditionalDataProcessAutomaticCttSynchronizationForcibly( agent ) );
        agentV1.setMessageProcessingHost( agentDeserializedAdditionalDataMessageProcessingHost( agent ) );
        agentV1.setProductionSystem( agentDeserializedAdditionalDataProductionSystem( agent ) );
        agentV1.setDontResolveAsDefaultTestSystem( agentDeserializedAdditionalDataDontResolveAsDefaultTestSystem( agent ) );
        agentV1.setTimezone( agentDeserializedAdditionalDataTimezone( agent ) );
        agentV1.setCloudPlatformType( agentDeserializedAdditionalDataCloudPlatformType( agent ) );
        agentV1.setIntegrationSuite( agentDeserializedAdditionalDataIntegrationSuite( agent ) );
        agentV1.setAuthenticationType( agentDeserializedAdditionalDataAuthenticationType( agent ) );
        agentV1.setOauthUrl( agentDeserializedAdditionalDataOauthUrl( agent ) );
        agentV1.setClientId( agentDeserializedAdditionalDataClientId( agent ) );
        // Client secrets and other credentials in the nested settings are copied into the response
        // like any other string value; no field is skipped or masked here.
        agentV1.setClientSecret( agentDeserializedAdditionalDataClientSecret( agent ) );
        agentV1.setDoUseOAuthForTesting( agentDeserializedAdditionalDataDoUseOAuthForTesting( agent ) );
        agentV1.setPublicApiUrl( agentDeserializedAdditionalDataPublicApiUrl( agent ) );
        agentV1.setPublicApiClientId( agentDeserializedAdditionalDataPublicApiClientId( agent ) );
        agentV1.setPublicApiClientSecret( agentDeserializedAdditionalDataPublicApiClientSecret( agent ) );
        agentV1.setWebApiAccessMode( agentDeserializedAdditionalDataWebApiAccessMode( agent ) );
        agentV1.setLoginUrl( agentDeserializedAdditionalDataLoginUrl( agent ) );
        agentV1.setSsoUrl( agentDeserializedAdditionalDataSsoUrl( agent ) );
        agentV1.setIntegrationSuiteApplicationId( agentDeserializedAdditionalDataIntegrationSuiteApplicationId( agent ) );
        agentV1.setEnableApiMgmtAccess( agentDeserializedAdditionalDataEnableApiMgmtAccess( agent ) );
        agentV1.setApiMgmtPublicApiUrl( agentDeserializedAdditionalDataApiMgmtPublicApiUrl( agent ) );
        agentV1.setApiMgmtPublicApiClientId( agentDeserializedAdditionalDataApiMgmtPublicApiClientId( agent ) );
        agentV1.setApiMgmtPublicApiClientSecret( agentDeserializedAdditionalDataApiMgmtPublicApiClientSecret( agent ) );
        agentV1.setEnableB2b( agentDeserializedAdditionalDataEnableB2b( agent ) );
        agentV1.setB2bPurpose( agentDeserializedAdditionalDataB2bPurpose( agent ) );
        agentV1.setEnableB2bFunctions( agentDeserializedAdditionalDataEnableB2bFunctions( agent ) );
        agentV1.setB2bPackageForTestCaseRunning( agentDeserializedAdditionalDataB2bPackageForTestCaseRunning( agent ) );
        agentV1.setEnableB2bSimulation( agentDeserializedAdditionalDataEnableB2bSimulation( agent ) );
        agentV1.setEnableB2bProtectedApiAuth( agentDeserializedAdditionalDataEnableB2bProtectedApiAuth( agent ) );
        // Top-level values are taken straight from the Agent without helpers, since only the
        // nested object can be missing.
        agentV1.setSystemId( agent.getSystemId() );
        agentV1.setPlatform( agent.getPlatform() );
        agentV1.setHost( agent.getHost() );
        agentV1.setPort( agent.getPort() );
        agentV1.setProtocol( agent.getProtocol() );
        agentV1.setUsername( agent.getUsername() );
        agentV1.setPassword( agent.getPassword() );
        // Virtual is read through isVirtual, the one top-level boolean-style getter used in this
        // method.
        agentV1.setVirtual( agent.isVirtual() );
        agentV1.setId( agent.getId() );

        return agentV1;
    }

    /**
     * Builds AdditionalData from the flat creation request. Strings, enums and the JMS port are
     * copied unguarded, so a null in the request stays null. The thirteen flag values are guarded,
     * so a null flag leaves whatever a new AdditionalData starts with.
     */
    protected Agent.AdditionalData agentCreationRequestV1ToAdditionalData(AgentCreationRequestV1 agentCreationRequestV1) {
        // Both public callers check the request for null before calling, so this branch only
        // matters for other callers of this protected method.
        if ( agentCreationRequestV1 == null ) {
            return null;
        }

        Agent.AdditionalData additionalData = new Agent.AdditionalData();

        additionalData.setDefaultSplitterScenarioId( agentCreationRequestV1.getDefaultSplitterScenarioId() );
        additionalData.setPoolingCronExpression( agentCreationRequestV1.getPoolingCronExpression() );
        additionalData.setSynchronizationCronExpression( agentCreationRequestV1.getTrackedObjectsSynchronizationCronExpression() );
        additionalData.setProSystemVersion( agentCreationRequestV1.getProSystemVersion() );
        additionalData.setProMessagesRetrievingWay( agentCreationRequestV1.getProMessagesRetrievingWay() );
        // Flag values are the guarded group. Skipping the setter on null keeps the default of the
        // freshly built AdditionalData instead of passing null in.
        if ( agentCreationRequestV1.getJmsIntegrationEnabled() != null ) {
            additionalData.setJmsIntegrationEnabled( agentCreationRequestV1.getJmsIntegrationEnabled() );
        }
        additionalData.setJmsHost( agentCreationRequestV1.getJmsHost() );
        // The JMS port has no guard, unlike the flags, so a request without a port gives
        // AdditionalData a null port.
        additionalData.setJmsPort( agentCreationRequestV1.getJmsPort() );
        if ( agentCreationRequestV1.getWsPollingEnabled() != null ) {
            // The request's wsPollingEnabled is stored as prodWsPollingEnabled. agentToAgentV1
            // maps it back under the request-side name.
            additionalData.setProdWsPollingEnabled( agentCreationRequestV1.getWsPollingEnabled() );
        }
        additionalData.setProMessagesDownloadingWay( agentCreationRequestV1.getProMessagesDownloadingWay() );
        if ( agentCreationRequestV1.getAutomaticTrackedObjectsSynchronizationEnabled() != null ) {
            // Both automaticTrackedObjects flags are stored under automaticCtt names. The mapping
            // must stay symmetric with the readers used in agentToAgentV1.
            additionalData.setAutomaticCttSynchronizationEnabled( agentCreationRequestV1.getAutomaticTrackedObjectsSynchronizationEnabled() );
        }
        if ( agentCreationRequestV1.getProcessAutomaticTrackedObjectsSynchronizationForcibly() != null ) {
            additionalData.setProcessAutomaticCttSynchronizationForcibly( agentCreationRequestV1.getProcessAutomaticTrackedObjectsSynchronizationForcibly() );
        }
        additionalData.setMessageProcessingHost( agentCreationRequestV1.getMessageProcessingHost() );
        if ( agentCreationRequestV1.getProductionSystem() != null ) {
            additionalData.setProductionSystem( agentCreationRequestV1.getProductionSystem() );
        }
        if ( agentCreationRequestV1.getDontResolveAsDefaultTestSystem() != null ) {
            additionalData.setDontResolveAsDefaultTestSystem( agentCreationRequestV1.getDontResolveAsDefaultTestSystem() );
        }
        additionalData.setTimezone( agentCreationRequestV1.getTimezone() );
        additionalData.setCloudPlatformType( agentCreationRequestV1.getCloudPlatformType() );
        if ( agentCreationRequestV1.getIntegrationSuite() != null ) {
            additionalData.setIntegrationSuite( agentCreationRequestV1.getIntegrationSuite() );
        }
        // Authentication settings are copied as a group without checks, so an omitted secret or
        // URL is stored as null rather than kept from anywhere.
        additionalData.setAuthenticationType( agentCreationRequestV1.getAuthenticationType() );
        additionalData.setOauthUrl( agentCreationRequestV1.getOauthUrl() );
        additionalData.setClientId( agentCreationRequestV1.getClientId() );
        additionalData.setClientSecret( agentCreationRequestV1.getClientSecret() );
        if ( agentCreationRequestV1.getDoUseOAuthForTesting() != null ) {
            additionalData.setDoUseOAuthForTesting( agentCreationRequestV1.getDoUseOAuthForTesting() );
        }
        additionalData.setPublicApiUrl( agentCreationRequestV1.getPublicApiUrl() );
        additionalData.setPublicApiClientId( agentCreationRequestV1.getPublicApiClientId() );
        additionalData.setPublicApiClientSecret( agentCreationRequestV1.getPublicApiClientSecret() );
        additionalData.setWebApiAccessMode( agentCreationRequestV1.getWebApiAccessMode() );
        additionalData.setLoginUrl( agentCreationRequestV1.getLoginUrl() );
        additionalData.setSsoUrl( agentCreationRequestV1.getSsoUrl() );
        additionalData.setIntegrationSuiteApplicationId( agentCreationRequestV1.getIntegrationSuiteApplicationId() );
        if ( agentCreationRequestV1.getEnableApiMgmtAccess() != null ) {
            additionalData.setEnableApiMgmtAccess( agentCreationRequestV1.getEnableApiMgmtAccess() );
        }
        additionalData.setApiMgmtPublicApiUrl( agentCreationRequestV1.getApiMgmtPublicApiUrl() );
        additionalData.setApiMgmtPublicApiClientId( agentCreationRequestV1.getApiMgmtPublicApiClientId() );
        additionalData.setApiMgmtPublicApiClientSecret( agentCreationRequestV1.getApiMgmtPublicApiClientSecret() );
        if ( agentCreationRequestV1.getEnableB2b() != null ) {
            additionalData.setEnableB2b( agentCreationRequestV1.getEnableB2b() );
        }
        // The B2B purpose and package values are Agent nested types and pass through unguarded.
        // Only the B2B enable flags around them are guarded.
        additionalData.setB2bPurpose( agentCreationRequestV1.getB2bPurpose() );
        if ( agentCreationRequestV1.getEnableB2bFunctions() != null ) {
            additionalData.setEnableB2bFunctions( agentCreationRequestV1.getEnableB2bFunctions() );
        }
        additionalData.setB2bPackageForTestCaseRunning( agentCreationRequestV1.getB2bPackageForTestCaseRunning() );
        if ( agentCreationRequestV1.getEnableB2bSimulation() != null ) {
            additionalData.setEnableB2bSimulation( agentCreationRequestV1.getEnableB2bSimulation() );
        }
        if ( agentCreationRequestV1.getEnableB2bProtectedApiAuth() != null ) {
            additionalData.setEnableB2bProtectedApiAuth( agentCreationRequestV1.getEnableB2bProtectedApiAuth() );
        }

        // The result is never null for a non-null request, even when every request value is null.
        return additionalData;
    }

    /**
     * Applies the same field-by-field rules as the creation helper, but reads an AdditionalData
     * from an update request. In this class it is called only by agentUpdateRequestV1ToAgent. Any
     * change to which fields are guarded or renamed should be mirrored in
     * agentCreationRequestV1ToAdditionalData and agentUpdateRequestV1ToAdditionalData1.
     */
    protected Agent.AdditionalData agentUpdateRequestV1ToAdditionalData(AgentUpdateRequestV1 agentUpdateRequestV1) {
        if ( agentUpdateRequestV1 == null ) {
            return null;
        }

        Agent.AdditionalData additionalData = new Agent.AdditionalData();

        // Nothing is read from an existing record here. An update that omits
        // defaultSplitterScenarioId produces AdditionalData with that value null, which differs
        // from the merge path.
        additionalData.setDefaultSplitterScenarioId( agentUpdateRequestV1.getDefaultSplitterScenarioId() );
        additionalData.setPoolingCronExpression( agentUpdateRequestV1.getPoolingCronExpression() );
        // Same renaming as in the creation helper: the tracked-objects cron expression goes into
        // synchronizationCronExpression.
        additionalData.setSynchronizationCronExpression( agentUpdateRequestV1.getTrackedObjectsSynchronizationCronExpression() );
        additionalData.setProSystemVersion( agentUpdateRequestV1.getProSystemVersion() );
        additionalData.setProMessagesRetrievingWay( agentUpdateRequestV1.getProMessagesRetrievingWay() );
        // Flags are guarded exactly as in creation, so for these thirteen values full replacement
        // and merge both treat null as "leave as is". Here that means the new object's default,
        // not the old value.
        if ( agentUpdateRequestV1.getJmsIntegrationEnabled() != null ) {
            additionalData.setJmsIntegrationEnabled( agentUpdateRequestV1.getJmsIntegrationEnabled() );
        }
        additionalData.setJmsHost( agentUpdateRequestV1.getJmsHost() );
        // The port is unguarded here but guarded in the merge helper. The same request omitting
        // jmsPort clears it on this path and keeps it on the merge path.
        additionalData.setJmsPort( agentUpdateRequestV1.getJmsPort() );
        if ( agentUpdateRequestV1.getWsPollingEnabled() != null ) {
            // Stored under the prodWsPollingEnabled name, matching the creation helper.
            additionalData.setProdWsPollingEnabled( agentUpdateRequestV1.getWsPollingEnabled() );
        }
        additionalData.setProMessagesDownloadingWay( agentUpdateRequestV1.getProMessagesDownloadingWay() );
        if ( agentUpdateRequestV1.getAutomaticTrackedObjectsSynchronizationEnabled() != null ) {
            additionalData.setAutomaticCttSynchronizationEnabled( agentUpdateRequestV1.getAutomaticTrackedObjectsSynchronizationEnabled() );
        }
        if ( agentUpdateRequestV1.getProcessAutomaticTrackedObjectsSynchronizationForcibly() != null ) {
            additionalData.setProcessAutomaticCttSynchronizationForcibly( agentUpdateRequestV1.getProcessAutomaticTrackedObjectsSynchronizationForcibly() );
        }
        additionalData.setMessageProcessingHost( agentUpdateRequestV1.getMessageProcessingHost() );
        if ( agentUpdateRequestV1.getProductionSystem() != null ) {
            additionalData.setProductionSystem( agentUpdateRequestV1.getProductionSystem() );
        }
        if ( agentUpdateRequestV1.getDontResolveAsDefaultTestSystem() != null ) {
            additionalData.setDontResolveAsDefaultTestSystem( agentUpdateRequestV1.getDontResolveAsDefaultTestSystem() );
        }
        // Timezone and cloud platform type are copied unguarded, so both become null when the
        // request leaves them out.
        additionalData.setTimezone( agentUpdateRequestV1.getTimezone() );
        additionalData.setCloudPlatformType( agentUpdateRequestV1.getCloudPlatformType() );
        if ( agentUpdateRequestV1.getIntegrationSuite() != null ) {
            additionalData.setIntegrationSuite( agentUpdateRequestV1.getIntegrationSuite() );
        }
        // Authentication type and the OAuth and public API credentials follow the copy-as-is rule,
        // with no fallback to earlier values.
        additionalData.setAuthenticationType( agentUpdateRequestV1.getAuthenticationType() );
        additionalData.setOauthUrl( agentUpdateRequestV1.getOauthUrl() );
        additionalData.setClientId( agentUpdateRequestV1.getClientId() );
        additionalData.setClientSecret( agentUpdateRequestV1.getClientSecret() );
        if ( agentUpdateRequestV1.getDoUseOAuthForTesting() != null ) {
            additionalData.setDoUseOAuthForTesting( agentUpdateRequestV1.getDoUseOAuthForTesting() );
        }
        additionalData.setPublicApiUrl( agentUpdateRequestV1.getPublicApiUrl() );
        additionalData.setPublicApiClientId( agentUpdateRequestV1.getPublicApiClientId() );
        additionalData.setPublicApiClientSecret( agentUpdateRequestV1.getPublicApiClientSecret() );
        additionalData.setWebApiAccessMode( agentUpdateRequestV1.getWebApiAccessMode() );
        additionalData.setLoginUrl( agentUpdateRequestV1.getLoginUrl() );
        additionalData.setSsoUrl( agentUpdateRequestV1.getSsoUrl() );
        additionalData.setIntegrationSuiteApplicationId( agentUpdateRequestV1.getIntegrationSuiteApplicationId() );
        if ( agentUpdateRequestV1.getEnableApiMgmtAccess() != null ) {
            additionalData.setEnableApiMgmtAccess( agentUpdateRequestV1.getEnableApiMgmtAccess() );
        }
        additionalData.setApiMgmtPublicApiUrl( agentUpdateRequestV1.getApiMgmtPublicApiUrl() );
        additionalData.setApiMgmtPublicApiClientId( agentUpdateRequestV1.getApiMgmtPublicApiClientId() );
        additionalData.setApiMgmtPublicApiClientSecret( agentUpdateRequestV1.getApiMgmtPublicApiClientSecret() );
        if ( agentUpdateRequestV1.getEnableB2b() != null ) {
            additionalData.setEnableB2b( agentUpdateRequestV1.getEnableB2b() );
        }
        additionalData.setB2bPurpose( agentUpdateRequestV1.getB2bPurpose() );
        if ( agentUpdateRequestV1.getEnableB2bFunctions() != null ) {
            additionalData.setEnableB2bFunctions( agentUpdateRequestV1.getEnableB2bFunctions() );
        }
        additionalData.setB2bPackageForTestCaseRunning( agentUpdateRequestV1.getB2bPackageForTestCaseRunning() );
        if ( agentUpdateRequestV1.getEnableB2bSimulation() != null ) {
            additionalData.setEnableB2bSimulation( agentUpdateRequestV1.getEnableB2bSimulation() );
        }
        if ( agentUpdateRequestV1.getEnableB2bProtectedApiAuth() != null ) {
            additionalData.setEnableB2bProtectedApiAuth( agentUpdateRequestV1.getEnableB2bProtectedApiAuth() );
        }

        // The returned object is always freshly built here; it is never the one already held by an
        // Agent.
        return additionalData;
    }

    /**
     * Merges an update request into an existing AdditionalData in place. Every one of the forty
     * values is written only when non-null, strings and enums included, whereas the other two
     * helpers overwrite those with null. mappingTarget must be non-null. Its only caller in this
     * class, mergeAgentUpdateRequestV1IntoAgent, creates an empty instance first when needed.
     */
    protected void agentUpdateRequestV1ToAdditionalData1(AgentUpdateRequestV1 agentUpdateRequestV1, Agent.AdditionalData mappingTarget) {
        // A null request leaves mappingTarget untouched, so that caller would keep the Agent's
        // nested settings exactly as they were.
        if ( agentUpdateRequestV1 == null ) {
            return;
        }

        // The guard treats only null as absent. An empty string is non-null and replaces the
        // stored value, so "" and an omitted field behave differently.
        if ( agentUpdateRequestV1.getDefaultSplitterScenarioId() != null ) {
            mappingTarget.setDefaultSplitterScenarioId( agentUpdateRequestV1.getDefaultSplitterScenarioId() );
        }
        if ( agentUpdateRequestV1.getPoolingCronExpression() != null ) {
            mappingTarget.setPoolingCronExpression( agentUpdateRequestV1.getPoolingCronExpression() );
        }
        if ( agentUpdateRequestV1.getTrackedObjectsSynchronizationCronExpression() != null ) {
            // The renaming is the same as in the other helpers:
            // trackedObjectsSynchronizationCronExpression from the request lands in
            // synchronizationCronExpression.
            mappingTarget.setSynchronizationCronExpression( agentUpdateRequestV1.getTrackedObjectsSynchronizationCronExpression() );
        }
        if ( agentUpdateRequestV1.getProSystemVersion() != null ) {
            mappingTarget.setProSystemVersion( agentUpdateRequestV1.getProSystemVersion() );
        }
        if ( agentUpdateRequestV1.getProMessagesRetrievingWay() != null ) {
            mappingTarget.setProMessagesRetrievingWay( agentUpdateRequestV1.getProMessagesRetrievingWay() );
        }
        if ( agentUpdateRequestV1.getJmsIntegrationEnabled() != null ) {
            mappingTarget.setJmsIntegrationEnabled( agentUpdateRequestV1.getJmsIntegrationEnabled() );
        }
        if ( agentUpdateRequestV1.getJmsHost() != null ) {
            mappingTarget.setJmsHost( agentUpdateRequestV1.getJmsHost() );
        }
        if ( agentUpdateRequestV1.getJmsPort() != null ) {
            // The port is guarded here, unlike in the two object-building helpers. A merge without
            // jmsPort keeps the stored port.
            mappingTarget.setJmsPort( agentUpdateRequestV1.getJmsPort() );
        }
        if ( agentUpdateRequestV1.getWsPollingEnabled() != null ) {
            // wsPollingEnabled from the request lands in prodWsPollingEnabled, as elsewhere in
            // this class.
            mappingTarget.setProdWsPollingEnabled( agentUpdateRequestV1.getWsPollingEnabled() );
        }
        if ( agentUpdateRequestV1.getProMessagesDownloadingWay() != null ) {
            mappingTarget.setProMessagesDownloadingWay( agentUpdateRequestV1.getProMessagesDownloadingWay() );
        }
        if ( agentUpdateRequestV1.getAutomaticTrackedObjectsSynchronizationEnabled() != null ) {
            mappingTarget.setAutomaticCttSynchronizationEnabled( agentUpdateRequestV1.getAutomaticTrackedObjectsSynchronizationEnabled() );
        }
        if ( agentUpdateRequestV1.getProcessAutomaticTrackedObjectsSynchronizationForcibly() != null ) {
            mappingTarget.setProcessAutomaticCttSynchronizationForcibly( agentUpdateRequestV1.getProcessAutomaticTrackedObjectsSynchronizationForcibly() );
        }
        if ( agentUpdateRequestV1.getMessageProcessingHost() != null ) {
            mappingTarget.setMessageProcessingHost( agentUpdateRequestV1.getMessageProcessingHost() );
        }
        if ( agentUpdateRequestV1.getProductionSystem() != null ) {
            mappingTarget.setProductionSystem( agentUpdateRequestV1.getProductionSystem() );
        }
        if ( agentUpdateRequestV1.getDontResolveAsDefaultTestSystem() != null ) {
            mappingTarget.setDontResolveAsDefaultTestSystem( agentUpdateRequestV1.getDontResolveAsDefaultTestSystem() );
        }
        // A timezone is changed only when the request carries one. No check of its format is made
        // here.
        if ( agentUpdateRequestV1.getTimezone() != null ) {
            mappingTarget.setTimezone( agentUpdateRequestV1.getTimezone() );
        }
        if ( agentUpdateRequestV1.getCloudPlatformType() != null ) {
            mappingTarget.setCloudPlatformType( agentUpdateRequestV1.getCloudPlatformType() );
        }
        if ( agentUpdateRequestV1.getIntegrationSuite() != null ) {
            mappingTarget.setIntegrationSuite( agentUpdateRequestV1.getIntegrationSuite() );
        }
        // Authentication type and each credential below are replaced one by one. A request
        // carrying only a new clientSecret keeps the stored clientId and OAuth URL.
        if ( agentUpdateRequestV1.getAuthenticationType() != null ) {
            mappingTarget.setAuthenticationType( agentUpdateRequestV1.getAuthenticationType() );
        }
        if ( agentUpdateRequestV1.getOauthUrl() != null ) {
            mappingTarget.setOauthUrl( agentUpdateRequestV1.getOauthUrl() );
        }
        if ( agentUpdateRequestV1.getClientId() != null ) {
            mappingTarget.setClientId( agentUpdateRequestV1.getClientId() );
        }
        if ( agentUpdateRequestV1.getClientSecret() != null ) {
            mappingTarget.setClientSecret( agentUpdateRequestV1.getClientSecret() );
        }
        if ( agentUpdateRequestV1.getDoUseOAuthForTesting() != null ) {
            mappingTarget.setDoUseOAuthForTesting( agentUpdateRequestV1.getDoUseOAuthForTesting() );
        }
        if ( agentUpdateRequestV1.getPublicApiUrl() != null ) {
            mappingTarget.setPublicApiUrl( agentUpdateRequestV1.getPublicApiUrl() );
        }
        if ( agentUpdateRequestV1.getPublicApiClientId() != null ) {
            mappingTarget.setPublicApiClientId( agentUpdateRequestV1.getPublicApiClientId() );
        }
        if ( agentUpdateRequestV1.getPublicApiClientSecret() != null ) {
            mappingTarget.setPublicApiClientSecret( agentUpdateRequestV1.getPublicApiClientSecret() );
        }
        if ( agentUpdateRequestV1.getWebApiAccessMode() != null ) {
            mappingTarget.setWebApiAccessMode( agentUpdateRequestV1.getWebApiAccessMode() );
        }
        if ( agentUpdateRequestV1.getLoginUrl() != null ) {
            mappingTarget.setLoginUrl( agentUpdateRequestV1.getLoginUrl() );
        }
        if ( agentUpdateRequestV1.getSsoUrl() != null ) {
            mappingTarget.setSsoUrl( agentUpdateRequestV1.getSsoUrl() );
        }
        if ( agentUpdateRequestV1.getIntegrationSuiteApplicationId() != null ) {
            mappingTarget.setIntegrationSuiteApplicationId( agentUpdateRequestV1.getIntegrationSuiteApplicationId() );
        }
        if ( agentUpdateRequestV1.getEnableApiMgmtAccess() != null ) {
            mappingTarget.setEnableApiMgmtAccess( agentUpdateRequestV1.getEnableApiMgmtAccess() );
        }
        if ( agentUpdateRequestV1.getApiMgmtPublicApiUrl() != null ) {
            mappingTarget.setApiMgmtPublicApiUrl( agentUpdateRequestV1.getApiMgmtPublicApiUrl() );
        }
        if ( agentUpdateRequestV1.getApiMgmtPublicApiClientId() != null ) {
            mappingTarget.setApiMgmtPublicApiClientId( agentUpdateRequestV1.getApiMgmtPublicApiClientId() );
        }
        if ( agentUpdateRequestV1.getApiMgmtPublicApiClientSecret() != null ) {
            mappingTarget.setApiMgmtPublicApiClientSecret( agentUpdateRequestV1.getApiMgmtPublicApiClientSecret() );
        }
        if ( agentUpdateRequestV1.getEnableB2b() != null ) {
            mappingTarget.setEnableB2b( agentUpdateRequestV1.getEnableB2b() );
        }
        // The B2B purpose and package enums follow the same keep-on-null rule as the strings, so
        // they cannot be reset to null through a merge.
        if ( agentUpdateRequestV1.getB2bPurpose() != null ) {
            mappingTarget.setB2bPurpose( agentUpdateRequestV1.getB2bPurpose() );
        }
        if ( agentUpdateRequestV1.getEnableB2bFunctions() != null ) {
            mappingTarget.setEnableB2bFunctions( agentUpdateRequestV1.getEnableB2bFunctions() );
        }
        if ( agentUpdateRequestV1.getB2bPackageForTestCaseRunning() != null ) {
            mappingTarget.setB2bPackageForTestCaseRunning( agentUpdateRequestV1.getB2bPackageForTestCaseRunning() );
        }
        if ( agentUpdateRequestV1.getEnableB2bSimulation() != null ) {
            mappingTarget.setEnableB2bSimulation( agentUpdateRequestV1.getEnableB2bSimulation() );
        }
        if ( agentUpdateRequestV1.getEnableB2bProtectedApiAuth() != null ) {
            mappingTarget.setEnableB2bProtectedApiAuth( agentUpdateRequestV1.getEnableB2bProtectedApiAuth() );
        }
    }

    /**
     * Each of the forty private readers from here to the end follows one pattern. It reads the
     * Agent's AdditionalData and returns the requested value, or null when AdditionalData itself
     * is null. agent must be non-null; agentToAgentV1, their only caller, ensures this with its
     * early return.
     */
    private String agentDeserializedAdditionalDataDefaultSplitterScenarioId(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getDefaultSplitterScenarioId();
    }

    /**
     * The DTO calls this value poolingCronExpression too, so no renaming happens in this reader.
     */
    private String agentDeserializedAdditionalDataPoolingCronExpression(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getPoolingCronExpression();
    }

    /**
     * This reader supplies the DTO's trackedObjectsSynchronizationCronExpression, completing the
     * rename done by the request helpers.
     */
    private String agentDeserializedAdditionalDataSynchronizationCronExpression(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getSynchronizationCronExpression();
    }

    /**
     * Enum readers return the stored constant as is. No conversion between model and DTO enum
     * types takes place.
     */
    private ProSystemVersion agentDeserializedAdditionalDataProSystemVersion(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getProSystemVersion();
    }

    private ProMessagesRetrievingWay agentDeserializedAdditionalDataProMessagesRetrievingWay(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getProMessagesRetrievingWay();
    }

    /**
     * Flag readers declare a Boolean return type so that a missing AdditionalData is reported as
     * null rather than false. When present, the value comes from the isX getter.
     */
    private Boolean agentDeserializedAdditionalDataJmsIntegrationEnabled(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.isJmsIntegrationEnabled();
    }

    private String agentDeserializedAdditionalDataJmsHost(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getJmsHost();
    }

    /**
     * The port is returned as an Integer, so an absent AdditionalData maps to null instead of
     * zero.
     */
    private Integer agentDeserializedAdditionalDataJmsPort(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getJmsPort();
    }

    private Boolean agentDeserializedAdditionalDataProdWsPollingEnabled(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.isProdWsPollingEnabled();
    }

    private ProMessagesDownloadingWay agentDeserializedAdditionalDataProMessagesDownloadingWay(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getProMessagesDownloadingWay();
    }

    /**
     * This reader and the next feed the DTO's automaticTrackedObjects setters, so the Ctt names
     * never appear in the response.
     */
    private Boolean agentDeserializedAdditionalDataAutomaticCttSynchronizationEnabled(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.isAutomaticCttSynchronizationEnabled();
    }

    private Boolean agentDeserializedAdditionalDataProcessAutomaticCttSynchronizationForcibly(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.isProcessAutomaticCttSynchronizationForcibly();
    }

    private String agentDeserializedAdditionalDataMessageProcessingHost(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getMessageProcessingHost();
    }

    private Boolean agentDeserializedAdditionalDataProductionSystem(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.isProductionSystem();
    }

    private Boolean agentDeserializedAdditionalDataDontResolveAsDefaultTestSystem(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.isDontResolveAsDefaultTestSystem();
    }

    private String agentDeserializedAdditionalDataTimezone(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getTimezone();
    }

    /**
     * The cloud platform type is an enum nested in Agent. The DTO is given the same type, so no
     * value mapping is needed.
     */
    private Agent.CloudPlatformType agentDeserializedAdditionalDataCloudPlatformType(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getCloudPlatformType();
    }

    private Boolean agentDeserializedAdditionalDataIntegrationSuite(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.isIntegrationSuite();
    }

    /**
     * The authentication type uses the shared integration enum, passed through unchanged.
     */
    private AuthenticationType agentDeserializedAdditionalDataAuthenticationType(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getAuthenticationType();
    }

    private String agentDeserializedAdditionalDataOauthUrl(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getOauthUrl();
    }

    private String agentDeserializedAdditionalDataClientId(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getClientId();
    }

    /**
     * Secret-bearing values are read like any other string; their handling is left to the DTO and
     * whatever serializes it.
     */
    private String agentDeserializedAdditionalDataClientSecret(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getClientSecret();
    }

    private Boolean agentDeserializedAdditionalDataDoUseOAuthForTesting(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.isDoUseOAuthForTesting();
    }

    private String agentDeserializedAdditionalDataPublicApiUrl(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getPublicApiUrl();
    }

    private String agentDeserializedAdditionalDataPublicApiClientId(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getPublicApiClientId();
    }

    private String agentDeserializedAdditionalDataPublicApiClientSecret(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getPublicApiClientSecret();
    }

    /**
     * The web API access mode is another shared enum, returned as stored.
     */
    private WebApiAccessMode agentDeserializedAdditionalDataWebApiAccessMode(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getWebApiAccessMode();
    }

    private String agentDeserializedAdditionalDataLoginUrl(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getLoginUrl();
    }

    private String agentDeserializedAdditionalDataSsoUrl(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getSsoUrl();
    }

    private String agentDeserializedAdditionalDataIntegrationSuiteApplicationId(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getIntegrationSuiteApplicationId();
    }

    private Boolean agentDeserializedAdditionalDataEnableApiMgmtAccess(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.isEnableApiMgmtAccess();
    }

    private String agentDeserializedAdditionalDataApiMgmtPublicApiUrl(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getApiMgmtPublicApiUrl();
    }

    private String agentDeserializedAdditionalDataApiMgmtPublicApiClientId(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getApiMgmtPublicApiClientId();
    }

    private String agentDeserializedAdditionalDataApiMgmtPublicApiClientSecret(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getApiMgmtPublicApiClientSecret();
    }

    private Boolean agentDeserializedAdditionalDataEnableB2b(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.isEnableB2b();
    }

    /**
     * The B2B purpose is an Agent nested enum, returned unchanged, or null when AdditionalData is
     * absent.
     */
    private Agent.B2BPurpose agentDeserializedAdditionalDataB2bPurpose(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getB2bPurpose();
    }

    private Boolean agentDeserializedAdditionalDataEnableB2bFunctions(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.isEnableB2bFunctions();
    }

    /**
     * The B2B package value is also an Agent nested type and follows the same null-on-absent rule.
     */
    private Agent.B2BPackageForTestCaseRunning agentDeserializedAdditionalDataB2bPackageForTestCaseRunning(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getB2bPackageForTestCaseRunning();
    }

    private Boolean agentDeserializedAdditionalDataEnableB2bSimulation(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.isEnableB2bSimulation();
    }

    /**
     * This is the last of the forty readers. Adding a nested setting means adding a reader like
     * this, a call in agentToAgentV1, and matching lines in all three request helpers.
     */
    private Boolean agentDeserializedAdditionalDataEnableB2bProtectedApiAuth(Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.isEnableB2bProtectedApiAuth();
    }
}
