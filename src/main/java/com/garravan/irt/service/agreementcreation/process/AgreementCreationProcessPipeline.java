package com.garravan.irt.service.agreementcreation.process;

import com.garravan.irt.common.jobs.Constants;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Camel routes of agreement creation processes: uniqueness check and creation, the
 * synchronization after it, and the finishing and failure routes.
 */
@Slf4j
@Component
public class AgreementCreationProcessPipeline extends RouteBuilder {

    private static final String FINISH_WITH_FAILURE_ROUTE = "direct:finishAgreementCreationProcessAfterFailureRoute";

    @Override
    public void configure() {
        from(AgreementCreationProcessStarter.AGREEMENT_CREATION_ROUTE)
            .routeId("agreementCreationProcessRoute")
            .setHeader("agentId", simple("${body.request.agentId}"))
            .doTry()
                .bean("agreementCreationService", "validateAgreementCreationUniqueness")
                .bean("agreementCreationService", "createAgreement")
                .bean("agreementCreationProcessStarter", "preparePostSynchronizationRequest")
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_WITH_FAILURE_ROUTE)
            .end();

        from(AgreementCreationProcessStarter.DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION)
            .routeId("finishAgreementCreationProcessAfterPostSynchronizationRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .setHeader("processId").method("agreementCreationProcessStarter", "fetchProcessId")
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("agreementCreationProcessStarter", "finishAgreementCreationProcessIfRegistered")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_WITH_FAILURE_ROUTE)
            .end();

        from(FINISH_WITH_FAILURE_ROUTE)
            .routeId("finishAgreementCreationProcessAfterFailureRoute")
            .setHeader("errorMessage", simple("Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}"))
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("agreementCreationProcessStarter", "finishAgreementCreationProcessIfRegistered");
    }
}
