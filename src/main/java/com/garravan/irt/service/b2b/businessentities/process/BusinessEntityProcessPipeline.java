/*
 * Defines the Camel routes that carry a business entity process from start to finish. Creation,
 * deletion and communications creation each run their service beans on the process context, build
 * a post-synchronization request and pass it to the synchronization filtering route. A separate
 * route takes the event that arrives once synchronization is done, checks it and forwards to the
 * finish route, which calls the finalizer. Every route catches any exception, stores its own route
 * id in the failedRoute header and sends the exchange to one shared failure route, which logs the
 * error and also calls the finalizer.
 */
package com.garravan.irt.service.b2b.businessentities.process;

import com.garravan.irt.common.jobs.Constants;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityProcessPipeline extends RouteBuilder {

    /**
     * SEDA endpoints run their consumers on their own threads, so a sender does not wait for the
     * route. purgeWhenStopping drops queued messages when the route stops.
     */
    public static final String BUSINESS_ENTITY_DELETION_ROUTE = "seda:businessEntityDeletionRoute?purgeWhenStopping=true";
    public static final String BUSINESS_ENTITY_CREATION_ROUTE = "seda:businessEntityCreationRoute?purgeWhenStopping=true";
    public static final String COMMUNICATIONS_CREATION_ROUTE = "seda:communicationsCreationRoute?purgeWhenStopping=true";
    public static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:finishBusinessEntityProcessAfterPostSynchronizationRoute?purgeWhenStopping=true";
    /**
     * The failure endpoint is direct, so it runs in the same thread and exchange as the route that
     * failed, and the caught exception is still there for its Simple expressions.
     */
    public static final String FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE = "direct:finishBusinessEntityProcessAfterFailureRoute";
    public static final String FINISH_BUSINESS_ENTITY_PROCESS_ROUTE = "seda:finishBusinessEntityProcessRoute?purgeWhenStopping=true";

    @Override
    @SuppressWarnings("unchecked")
    public void configure() throws Exception {
        //creation
        from(BUSINESS_ENTITY_CREATION_ROUTE)
                .routeId("businessEntityCreationRoute")
                .doTry()
                .bean("businessEntityCreationService", "validateBusinessEntityUniqueness")
                .bean("protectedApiKvmProvisioningService", "provisionKvmRecords")
                .bean("businessEntityCreationService", "createBusinessEntity")
                .bean("businessEntityProcessSynchronizationService", "preparePostSynchronizationRequest")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .endDoTry()
                .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
                .end();

        //deletion
        from(BUSINESS_ENTITY_DELETION_ROUTE)
                .routeId("businessEntityDeletionRoute")
                .doTry()
                .bean("businessEntityDeletionService", "deleteBusinessEntity")
                .bean("businessEntityProcessSynchronizationService", "preparePostSynchronizationRequest")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .endDoTry()
                .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
                .end();

        //communications creation
        from(COMMUNICATIONS_CREATION_ROUTE)
                .routeId("communicationsCreationRoute")
                .doTry()
                .bean("communicationsCreationService", "createCommunications")
                .bean("businessEntityProcessSynchronizationService", "preparePostSynchronizationRequest")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .endDoTry()
                .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
                .end();

        //finish process after post synchronization route
        from(DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION)
                .routeId("finishBusinessEntityProcessAfterPostSynchronizationRoute")
                .setHeader("synchronizationFinishedEvent", body())
                .doTry()
                .setHeader("processId")
                .method("businessEntityProcessSynchronizationService", "fetchProcessId")
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .to(FINISH_BUSINESS_ENTITY_PROCESS_ROUTE)
                .endDoTry()
                .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
                .end();

        //finish process route
        from(FINISH_BUSINESS_ENTITY_PROCESS_ROUTE)
                .routeId("finishBusinessEntityProcessRoute")
                .doTry()
                .bean("businessEntityProcessFinalizer", "finishBusinessEntityProcessIfRegistered")
                .log(LoggingLevel.INFO, log,"${body.processTitle} is finished")
                .endDoTry()
                .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
                .end();

        //failure route of all process routes
        from(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
                .routeId("finishBusinessEntityProcessAfterFailureRoute")
                .setHeader("errorMessage", simple("Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log,"${header.errorMessage}")
                .bean("businessEntityProcessFinalizer", "finishBusinessEntityProcessIfRegistered");
    }
}
