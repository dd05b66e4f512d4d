package com.garravan.irt.service.agreement.process;

import com.garravan.irt.common.jobs.Constants;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Camel routes of agreement action processes: the action itself (after the initial
 * synchronization, or straight away when it is skipped), the synchronization after it, and the
 * finishing and failure routes.
 */
@Slf4j
@Component
public class AgreementActionProcessPipeline extends RouteBuilder {

    public static final String AGREEMENT_ACTION_ROUTE = "seda:agreementActionProcess?purgeWhenStopping=true";
    public static final String FINISH_AGREEMENT_ACTION_PROCESS_WITH_FAILURE_ROUTE = "direct:finishAgreementActionProcessAfterFailureRoute";

    @Override
    public void configure() {
        from(AgreementActionProcessSynchronizationService.DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION)
            .routeId("agreementActionProcessAfterInitialSynchronizationRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .setHeader("processId").method("agreementActionProcessSynchronizationService", "fetchProcessId")
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("agreementActionProcessSynchronizationService", "prepareAgreementAction")
                .to(AGREEMENT_ACTION_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_AGREEMENT_ACTION_PROCESS_WITH_FAILURE_ROUTE)
            .end();

        from(AGREEMENT_ACTION_ROUTE)
            .routeId("agreementActionProcessRoute")
            .setHeader("processId", simple("${body.requestId}"))
            .setHeader("agentId", simple("${body.request.agentId}"))
            .doTry()
                .setHeader("anyActionAttempted").method("agreementActionManagementService", "performAgreementAction")
                .choice()
                    .when(header("anyActionAttempted").isEqualTo(true))
                        .bean("agreementActionProcessSynchronizationService", "preparePostSynchronizationRequest")
                        .setHeader("synchronizationRequest", body())
                        .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                    .otherwise()
                        .bean("agreementActionProcessFinalizer", "finishAgreementActionProcessIfRegistered")
                .end()
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_AGREEMENT_ACTION_PROCESS_WITH_FAILURE_ROUTE)
            .end();

        from(AgreementActionProcessSynchronizationService.DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION)
            .routeId("finishAgreementActionProcessAfterPostSynchronizationRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .setHeader("processId").method("agreementActionProcessSynchronizationService", "fetchProcessId")
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("agreementActionProcessFinalizer", "finishAgreementActionProcessIfRegistered")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_AGREEMENT_ACTION_PROCESS_WITH_FAILURE_ROUTE)
            .end();

        from(FINISH_AGREEMENT_ACTION_PROCESS_WITH_FAILURE_ROUTE)
            .routeId("finishAgreementActionProcessAfterFailureRoute")
            .setHeader("errorMessage", simple("Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}"))
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("agreementActionProcessFinalizer", "finishAgreementActionProcessIfRegistered");
    }
}
