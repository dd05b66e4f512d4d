package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessJoiner;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.AgentSearchService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;

import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.CHECKING_NOT_SYNCHRONIZED_SHARED_RESOURCES;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.CHECKING_NOT_SYNCHRONIZED_TRANSPORT_ITEMS;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.CTT_OBJECTS_SYNCHRONIZATION;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.INTEGRATION_OBJECTS_SYNCHRONIZATION;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.LINKING_CTT_OBJECTS;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.PRO_AGREEMENTS_LINKING;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.SYNCHRONIZATION_FINISHED;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.UPDATING_CPI_ENDPOINTS;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.UPDATING_DISTRIBUTION_CONFIGURATION;

/**
 * A synchronization of an agent's objects as a user starts it, which the licence check refuses,
 * then run from the step after that check as the synchronization route
 * (TrackedObjectsSynchronizationProcessPipeline) goes on: a new result joined as the join route
 * does, then every step the route takes after its licence check, in its order (the object types,
 * the additional CPI types, the checks, the linking, the integration objects and the end of the
 * run). The tests enter the synchronization behind the licence check only this way.
 */
public final class SynchronizationBehindLicenceCheck {

    private static final String RESULTS = "cttAgentSynchronizationResults";
    private static final String ROUTE = "direct:synchronizationBehindLicenceCheck";

    private SynchronizationBehindLicenceCheck() {
    }

    /**
     * Starts the synchronization of all the agent's objects through the internal API and returns
     * its result once the licence check refused it.
     */
    public static CttSynchronizationResult start(String agentId) throws Exception {
        return start(agentId, "{}");
    }

    /**
     * Starts the synchronization the request (JSON of /api/ctt/agent/{id}/sync) asks for and
     * returns its result once the licence check refused it.
     */
    public static CttSynchronizationResult start(String agentId, String request) throws Exception {
        String started = RunningProgram.post("/api/ctt/agent/" + agentId + "/sync", request).body();
        return refused(started.replaceAll("(?s).*\"synchronizationResultId\"\\s*:\\s*\"([^\"]+)\".*", "$1"));
    }

    /**
     * The finished result of the synchronization, asserted to be refused for want of a licence.
     */
    public static CttSynchronizationResult refused(String synchronizationId) throws InterruptedException {
        IMap<String, CttSynchronizationResult> results = RunningProgram.bean(HazelcastInstance.class).getMap(RESULTS);
        for (int attempt = 0; attempt < 100 && (results.get(synchronizationId) == null || !results.get(synchronizationId).isSynchronizationFinished()); attempt++) {
            Thread.sleep(200);
        }
        CttSynchronizationResult result = results.get(synchronizationId);
        assertThat(result.isSynchronizationFailed()).isTrue();
        assertThat(result.getErrorMessage()).containsIgnoringCase("license");
        return result;
    }

    /**
     * Runs the refused synchronization (its object types and filter) again from the step after the
     * licence check and returns its finished result.
     */
    public static CttSynchronizationResult runAfterLicenceCheck(CttSynchronizationResult refused) throws Exception {
        Agent agent = RunningProgram.bean(AgentSearchService.class).getById(refused.getAgentId());
        TrackedObjectsSynchronizationService synchronizationService = RunningProgram.bean(TrackedObjectsSynchronizationService.class);
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setObjectTypes(refused.getSynchronizedObjectTypes());
        request.setTrackedObjectsSynchronizationFilter(refused.getTrackedObjectsSynchronizationFilter());
        CttSynchronizationResult result = RunningProgram.bean(TrackedObjectsSynchronizationProcessJoiner.class).joinSynchronizations(
            synchronizationService.initCttSynchronizationResult(request, agent, synchronizationService.setRegistryTypesHeader(request, agent)));
        String synchronizationId = result.getSynchronizationResultId();

        Map<String, Object> headers = new HashMap<>();
        headers.put("agent", agent);
        headers.put("synchronizationId", synchronizationId);
        headers.put("updatedAgentObjectTypeToLastChangeDateEntries", result.getUpdatedAgentObjectTypeToLastChangeDateEntries());
        RunningProgram.bean(ProducerTemplate.class).sendBodyAndHeaders(route(), result, headers);
        return RunningProgram.bean(HazelcastInstance.class).<String, CttSynchronizationResult>getMap(RESULTS).get(synchronizationId);
    }

    /**
     * Asserts that the run ended and no object type of it ended with failed objects or errors; the
     * IRT registry's types are left out, as this build reads not all of them (README).
     */
    public static void assertNoObjectTypeFailed(CttSynchronizationResult result) {
        assertThat(result.isSynchronizationFailed()).as(result.getErrorMessage()).isFalse();
        assertThat(result.getObjectsInfo().values())
            .filteredOn(item -> !TrackedObjectType.getIrtRegistryObjectTypes().contains(item.getObjectType()))
            .as(result.getWarnings().toString())
            .allSatisfy(item -> assertThat(item.getCountFailed() == 0 && item.getErrorMessages().isEmpty()).as(item.getObjectType().name()).isTrue());
    }

    /**
     * The route of the steps after the licence check, added to the program's Camel context once.
     */
    private static synchronized String route() throws Exception {
        CamelContext camelContext = RunningProgram.bean(CamelContext.class);
        if (camelContext.getRoute("synchronizationBehindLicenceCheck") == null) {
            camelContext.addRoutes(new StepsAfterLicenceCheck());
        }
        return ROUTE;
    }

    /**
     * The steps of the synchronization route after its licence check, as that route takes them.
     */
    private static final class StepsAfterLicenceCheck extends RouteBuilder {

        @Override
        public void configure() {
            from(ROUTE)
                .routeId("synchronizationBehindLicenceCheck")
                .doTry()
                .choice()
                .when(simple("${header.agent.platform} == 'PRO'"))
                .bean("piTrackedObjectsSynchronizationService", "tryToUpdateAgentWithRelevantAdditionalProperties")
                .endChoice()
                .end()
                .setHeader("trackedObjectsSynchronizationFilter", simple("${body.trackedObjectsSynchronizationFilter}"))
                .setHeader("initialTrackedObjectSynchronizationFilter")
                .method("trackedObjectsSynchronizationService", "getCopyOfFilterIfItsNeeded")
                .setHeader("needToSynchronizePackages").method("cpiTrackedObjectsSynchronizationService", "checkIfItNeedsToSynchronizePackages(${body.synchronizedObjectTypes})")
                .setHeader("forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects", simple("${body.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects}"))
                .setHeader("forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects", simple("${body.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects}"))
                .setHeader("skipSynchronizationOfProTransports", simple("${body.skipSynchronizationOfProTransports}"))
                .setHeader("checkMetadataOfAllExistentObjects", simple("${body.checkMetadataOfAllExistentObjects}"))
                .setHeader("synchronizeUsedSapRepositoryObjectsOnDemand", simple("${header.agent.deserializedAdditionalData.synchronizeUsedSapRepositoryObjectsOnDemand}"))
                .setHeader("synchronizeUsedSapRepositoryObjects", simple("${body.synchronizeUsedSapRepositoryObjects}"))
                .setHeader("synchronizeAllDependentSapObjectsRecursively", simple("${body.synchronizeAllDependentSapObjectsRecursively}"))
                .setHeader("dontUpdateCpiIFlowDistributionConfigurationAutomatically", simple("${body.dontUpdateCpiIFlowDistributionConfigurationAutomatically}"))
                .setHeader("synchronizeOnlyIntegrationDirectoryObjects", simple("${body.synchronizeOnlyIntegrationDirectoryObjects}"))
                .bean("trackedObjectsSynchronizationService", "getObjectTypesForMainSynchronizationAlgorithm")
                .bean("trackedObjectsSynchronizationService", "clearObjectTypeLastChangeDateMapAndEnableSynchronizeIntegrationObjectsForciblyFlagIfNecessary")
                .setHeader("git").method("gitRepositoryManagementService", "initializeGitRepositoryIfNecessary")
                .setHeader("synchronizationStage", constant(CTT_OBJECTS_SYNCHRONIZATION))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .choice()
                .when(simple("${header.synchronizeUsedSapRepositoryObjectsOnDemand}"))
                .to("direct:proCttSapAndLinkedObjectsSynchronizationRoute")
                .bean("piTrackedObjectsSynchronizationService", "addPiAdditionalObjectTypes")
                .to("direct:proCttSapAndLinkedObjectsSynchronizationRoute")
                .otherwise()
                .setHeader("packageNameToCpiArtifacts", () -> new HashMap<>())
                .setHeader("artifactReferencesThatShouldBeSynchronized", () -> ConcurrentHashMap.newKeySet())
                .setHeader("tpmObjectReferencesThatShouldBeSynchronized", () -> ConcurrentHashMap.newKeySet())
                .setHeader("objectTypeToAlreadySynchronizedObjectNames", StepsAfterLicenceCheck::alreadySynchronizedObjectNames)
                .setHeader("integrationRuntimeArtifacts").method("cpiTrackedObjectsSynchronizationService", "loadIntegrationRuntimeArtifactsForCpiAgent")
                .to("direct:commonCttObjectsSynchronizationRoute")
                .bean("piTrackedObjectsSynchronizationService", "addPiAdditionalObjectTypes")
                .to("direct:commonCttObjectsSynchronizationRoute")
                .endChoice()
                .end()
                .to("direct:synchronizeAdditionalCpiObjectsIfNeeded")
                .bean("piTrackedObjectsSynchronizationService", "initObjectNameLinksBetweenChannelsAndSystems")
                .bean("gitRepositoryManagementService", "updateSettingsIrtGradleFileInGitRepository")
                .bean("gitRepositoryManagementService", "pushChangesToGit")
                .bean("trackedObjectsSynchronizationService", "enrichSyncResult")
                .setHeader("synchronizationStage", constant(CHECKING_NOT_SYNCHRONIZED_SHARED_RESOURCES))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("notSynchronizedSharedResourcesHandler", "checkNotSynchronizedSharedResources")
                .setHeader("synchronizationStage", constant(CHECKING_NOT_SYNCHRONIZED_TRANSPORT_ITEMS))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("notSynchronizedTransportItemsHandler", "checkNotSynchronizedTransportItems")
                .choice()
                .when(simple("${header.agent.platform} == 'CPI'"))
                .setHeader("synchronizationStage", constant(UPDATING_CPI_ENDPOINTS))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("cpiEndpointSynchronizationService", "synchronizeCpiEndpoints")
                .endChoice()
                .end()
                .setHeader("synchronizationStage", constant(LINKING_CTT_OBJECTS))
                .setHeader("linkedTransportTrackedObjectIds", () -> new HashSet<>())
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("trackedObjectsLinkingService", "buildLinksBetweenTrackedObjects")
                .bean("trackedObjectsLinkingService", "linkPiChildObjectsWithPayloads")
                .setHeader("synchronizationStage", constant(INTEGRATION_OBJECTS_SYNCHRONIZATION))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("integrationObjectsSynchronizationService", "synchronizeIntegrationObjects")
                .bean("integrationObjectsSynchronizationService", "enrichAgentModelWithDecentralAdapterEnginesIfNeeds")
                .bean("integrationObjectsSynchronizationService", "fillIntegrationObjectsAdditionalParameters")
                .bean("integrationObjectsSynchronizationService", "disableSynchronizeIntegrationObjectsForciblyFlag")
                .choice()
                .when(simple("${header.agent.platform} == 'PRO'"))
                .setHeader("synchronizationStage", constant(PRO_AGREEMENTS_LINKING))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("integrationObjectsSynchronizationService", "agreementsLinking")
                .endChoice()
                .when(simple("${header.agent.platform} == 'CPI'"))
                .setHeader("synchronizationStage", constant(UPDATING_DISTRIBUTION_CONFIGURATION))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("distributionConfigurationsHandler", "checkAndUpdateDistributionConfigurations")
                .endChoice()
                .end()
                .bean("newlySynchronizedPiFileTransportsHandler", "checkImportForNewlySynchronizedFileTransportsIfNeeds")
                .endDoTry()
                .doCatch(Throwable.class)
                .bean("trackedObjectsSynchronizationService", "processFailedSynchronization")
                .doFinally()
                .bean("trackedObjectsSynchronizationService", "completeSynchronization")
                .setHeader("synchronizationStage", constant(SYNCHRONIZATION_FINISHED))
                .end();
        }

        private static Map<TrackedObjectType, Set<String>> alreadySynchronizedObjectNames() {
            Map<TrackedObjectType, Set<String>> names = new ConcurrentHashMap<>();
            names.put(TrackedObjectType.PACKAGE, new HashSet<>());
            TrackedObjectType.getCpiExternalResourcesTypes().forEach(type -> names.put(type, new HashSet<>()));
            TrackedObjectType.getCloudTpmAndPartnerDirectoryWithStringAndBinaryParameterObjectTypes().forEach(type -> names.put(type, new HashSet<>()));
            return names;
        }
    }
}
