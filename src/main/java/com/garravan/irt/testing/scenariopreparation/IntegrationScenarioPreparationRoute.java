package com.garravan.irt.testing.scenariopreparation;

import com.garravan.irt.common.jobs.Constants;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Starts a scenario preparation: its result entry is kept under the request id, the agents and
 * requests are filtered and the synchronizations of their agents are started. It continues when
 * the synchronizations it asked for have finished: once the last of them reports, the integration
 * objects are loaded, the changelists activated, the post synchronizations started and the
 * preparation finished (with the error, if a step fails).
 */
@Slf4j
@Component
public class IntegrationScenarioPreparationRoute extends RouteBuilder {

    public static final String START_SCENARIO_PREPARATION_ENDPOINT = "direct:startIntegrationScenarioPreparation";

    @Override
    public void configure() {
        from(START_SCENARIO_PREPARATION_ENDPOINT)
            .routeId("startIntegrationScenarioPreparationRoute")
            .bean("integrationScenarioPreparationService", "createScenarioPreparationResultEntry")
            .doTry()
                .bean("integrationScenarioPreparationService", "initializeAgentModel")
                .bean("integrationScenarioPreparationService", "createInitialSynchronizationRequests")
                .split(body())
                    .setHeader("agentId", simple("${body.agentId}"))
                    .setHeader("synchronizationRequest", body())
                    .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .end()
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("Exception during scenario preparation. Cause: ${exception.message}."))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("integrationScenarioPreparationService", "finishScenariosPreparation")
            .end();

        from("seda:integrationScenarioPreparationAfterInitialSynchronization?purgeWhenStopping=true&concurrentConsumers=5")
            .routeId("integrationScenarioPreparationAfterInitialSynchronizationRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .bean("integrationScenarioPreparationService", "processSynchronizationResult")
                .setHeader("requestId", simple("${body.requestId}"))
                .setHeader("organizationId", simple("${body.organizationId}"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .filter(exchange -> {
                    ScenarioPreparationResult result = exchange.getMessage().getBody(ScenarioPreparationResult.class);
                    return result.getFinishedSynchronizationRequests().containsAll(result.getRelatedSynchronizationRequests());
                })
                    .bean("integrationScenarioPreparationService", "initSourceIntegrationObjectModel")
                    .bean("integrationScenarioPreparationService", "enrichRequestsWithIntegrationObjectModel")
                    .bean("integrationScenarioPreparationService", "setScenarioUpdateStageAndReturnResultEntry")
                    .bean("integrationScenarioPreparationService", "activateChangelistIfNeeds")
                    .bean("integrationScenarioPreparationService", "createPostSynchronizationRequests")
                    .split(body())
                        .setHeader("agentId", simple("${body.agentId}"))
                        .setHeader("synchronizationRequest", body())
                        .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                    .end()
                    .bean("integrationScenarioPreparationService", "finishScenariosPreparation")
                .end()
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("Exception during scenario preparation. Cause: ${exception.message}."))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("integrationScenarioPreparationService", "finishScenariosPreparation")
            .end();
    }
}
