/*
 * Defines MapStruct mappings between the flat version 1 agent request and response DTOs and the
 * Agent model. In the model, most settings sit in a nested deserializedAdditionalData object. The
 * explicit mappings route each flat field into that nested object, and some of them are renamed on
 * the way. Properties that are not listed are left to MapStruct's same-name matching. The update
 * mappings inherit the creation mappings. The merge variant skips null source properties so that a
 * partial update keeps existing values, and agentToAgentV1 inverts the update mapping to rebuild
 * the flat response.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agent;

import com.garravan.irt.common.model.Agent;

import org.mapstruct.BeanMapping;
import org.mapstruct.InheritConfiguration;
import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.NullValuePropertyMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper
public interface AgentStructMapperV1 {

    /**
     * Gets the generated implementation without Spring injection, which lets DTO classes such as
     * AgentUpdateRequestV1 call the mapper directly.
     */
    AgentStructMapperV1 INSTANCE = Mappers.getMapper(AgentStructMapperV1.class);

    @Mappings({
        // Several pairs here do not share a name. For example,
        // trackedObjectsSynchronizationCronExpression goes to synchronizationCronExpression,
        // wsPollingEnabled goes to prodWsPollingEnabled, and
        // automaticTrackedObjectsSynchronizationEnabled goes to
        // automaticCttSynchronizationEnabled. Renaming either side means editing the pair here,
        // because the inverse mapping in agentToAgentV1 is derived from these same pairs.
        @Mapping(source = "defaultSplitterScenarioId", target = "deserializedAdditionalData.defaultSplitterScenarioId"),
        @Mapping(source = "poolingCronExpression", target = "deserializedAdditionalData.poolingCronExpression"),
        @Mapping(source = "trackedObjectsSynchronizationCronExpression", target = "deserializedAdditionalData.synchronizationCronExpression"),
        @Mapping(source = "proSystemVersion", target = "deserializedAdditionalData.proSystemVersion"),
        @Mapping(source = "proMessagesRetrievingWay", target = "deserializedAdditionalData.proMessagesRetrievingWay"),
        @Mapping(source = "jmsIntegrationEnabled", target = "deserializedAdditionalData.jmsIntegrationEnabled"),
        @Mapping(source = "jmsHost", target = "deserializedAdditionalData.jmsHost"),
        @Mapping(source = "jmsPort", target = "deserializedAdditionalData.jmsPort"),
        @Mapping(source = "wsPollingEnabled", target = "deserializedAdditionalData.prodWsPollingEnabled"),
        @Mapping(source = "proMessagesDownloadingWay", target = "deserializedAdditionalData.proMessagesDownloadingWay"),
        @Mapping(source = "automaticTrackedObjectsSynchronizationEnabled", target = "deserializedAdditionalData.automaticCttSynchronizationEnabled"),
        @Mapping(source = "processAutomaticTrackedObjectsSynchronizationForcibly", target = "deserializedAdditionalData.processAutomaticCttSynchronizationForcibly"),
        @Mapping(source = "messageProcessingHost", target = "deserializedAdditionalData.messageProcessingHost"),
        @Mapping(source = "productionSystem", target = "deserializedAdditionalData.productionSystem"),
        @Mapping(source = "dontResolveAsDefaultTestSystem", target = "deserializedAdditionalData.dontResolveAsDefaultTestSystem"),
        @Mapping(source = "timezone", target = "deserializedAdditionalData.timezone"),

        @Mapping(source = "cloudPlatformType", target = "deserializedAdditionalData.cloudPlatformType"),
        @Mapping(source = "integrationSuite", target = "deserializedAdditionalData.integrationSuite"),
        @Mapping(source = "authenticationType", target = "deserializedAdditionalData.authenticationType"),
        @Mapping(source = "oauthUrl", target = "deserializedAdditionalData.oauthUrl"),
        @Mapping(source = "clientId", target = "deserializedAdditionalData.clientId"),
        @Mapping(source = "clientSecret", target = "deserializedAdditionalData.clientSecret"),
        @Mapping(source = "doUseOAuthForTesting", target = "deserializedAdditionalData.doUseOAuthForTesting"),

        @Mapping(source = "publicApiUrl", target = "deserializedAdditionalData.publicApiUrl"),
        @Mapping(source = "publicApiClientId", target = "deserializedAdditionalData.publicApiClientId"),
        @Mapping(source = "publicApiClientSecret", target = "deserializedAdditionalData.publicApiClientSecret"),


        @Mapping(source = "webApiAccessMode", target = "deserializedAdditionalData.webApiAccessMode"),
        @Mapping(source = "loginUrl", target = "deserializedAdditionalData.loginUrl"),
        @Mapping(source = "ssoUrl", target = "deserializedAdditionalData.ssoUrl"),
        @Mapping(source = "integrationSuiteApplicationId", target = "deserializedAdditionalData.integrationSuiteApplicationId"),
        @Mapping(source = "enableApiMgmtAccess", target = "deserializedAdditionalData.enableApiMgmtAccess"),
        @Mapping(source = "apiMgmtPublicApiUrl", target = "deserializedAdditionalData.apiMgmtPublicApiUrl"),
        @Mapping(source = "apiMgmtPublicApiClientId", target = "deserializedAdditionalData.apiMgmtPublicApiClientId"),
        @Mapping(source = "apiMgmtPublicApiClientSecret", target = "deserializedAdditionalData.apiMgmtPublicApiClientSecret"),

        @Mapping(source = "enableB2b", target = "deserializedAdditionalData.enableB2b"),
        @Mapping(source = "b2bPurpose", target = "deserializedAdditionalData.b2bPurpose"),
        @Mapping(source = "enableB2bFunctions", target = "deserializedAdditionalData.enableB2bFunctions"),
        @Mapping(source = "b2bPackageForTestCaseRunning", target = "deserializedAdditionalData.b2bPackageForTestCaseRunning"),
        @Mapping(source = "enableB2bSimulation", target = "deserializedAdditionalData.enableB2bSimulation"),
        @Mapping(source = "enableB2bProtectedApiAuth", target = "deserializedAdditionalData.enableB2bProtectedApiAuth")
    })
    Agent agentCreationRequestV1ToAgent(AgentCreationRequestV1 agentCreationRequestV1);

    /**
     * AgentUpdateRequestV1 extends AgentCreationRequestV1, so every source property named in the
     * creation mappings exists here too. Extra properties such as id are mapped only if the names
     * match.
     */
    @InheritConfiguration(name = "agentCreationRequestV1ToAgent")
    Agent agentUpdateRequestV1ToAgent(AgentUpdateRequestV1 agentUpdateRequestV1);

    /**
     * With IGNORE, a source property that is null leaves the target's current value in place. For
     * a request that sets only timezone, the other non-null-safe fields of the existing Agent are
     * kept, and only its nested timezone changes.
     */
    @BeanMapping(
        nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE
    )
    @InheritConfiguration(name = "agentCreationRequestV1ToAgent")
    void mergeAgentUpdateRequestV1IntoAgent(AgentUpdateRequestV1 agentUpdateRequestV1, @MappingTarget Agent agent);

    /**
     * Reverses each pair from the update mapping, so
     * deserializedAdditionalData.prodWsPollingEnabled flows back into the flat wsPollingEnabled
     * field of AgentV1.
     */
    @InheritInverseConfiguration(name = "agentUpdateRequestV1ToAgent")
    AgentV1 agentToAgentV1(Agent agent);
}
