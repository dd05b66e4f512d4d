/*
 * Defines the Camel routes that create or extend a transport. Two direct entry points each
 * register a creation process on transportService and then hand the exchange to one shared seda
 * queue. That queue's route runs the build steps in a fixed order and maps each kind of failure to
 * a handler. When synchronization is required first, the route fans out synchronization requests
 * instead of finishing. A second seda route takes the synchronization result and feeds the
 * transport back into the same queue.
 */
package com.garravan.irt.devops.transport.creationprocess;

import com.garravan.irt.common.exception.MissingDependenciesForTransportFunctionalityException;
import com.garravan.irt.common.exception.SynchronizationRequiredBeforeProTransportCreationException;
import com.garravan.irt.common.exception.TransportCreationValidationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b.MissingIntegrationAdvisoryReferenceException;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CreateOrUpdateTransportRouter extends RouteBuilder {

    @Override
    public void configure() {
        // New transports and appends to an existing transport differ only in the registration
        // method; after registration both follow the same processing route.
        from("direct:createTransportEntryPoint")
            .routeId("createTransportEntryPoint")
            .bean("transportService", "registerNewTransportCreationProcess")
            .to("seda:createOrUpdateTransport");

        from("direct:syncCtsTransportEntriesEntryPoint")
            .routeId("syncCtsTransportEntriesEntryPoint")
            .bean("transportService", "registerAppendToExistentTransportCreationProcess")
            .to("seda:createOrUpdateTransport");

        // purgeWhenStopping drops messages still queued when the route stops. The four bean calls
        // run in order, and an exception skips the remaining steps. completeTransportUpdate is
        // therefore the last successful step, and it is also called by every catch except the
        // synchronization one.
        from("seda:createOrUpdateTransport?purgeWhenStopping=true")
            .routeId("createOrUpdateTransportRoute")
            .doTry()
                .bean("transportService", "createOrUpdateTransport")
                .bean("transportService", "saveTransportConfigurationsForObjectVersionsInTransport")
                .bean("transportService", "buildAndSaveAgreementsArchive")
                .bean("transportService", "completeTransportUpdate")
            .endDoTry()
            .doCatch(SynchronizationRequiredBeforeProTransportCreationException.class)
                .log(LoggingLevel.INFO, log, "SynchronizationRequiredBeforeProTransportCreationException has been thrown. Cause: ${exception.message}.")
                .setHeader("errorMessage", simple("${exception.message}"))
                .bean("transportService", "createSynchronizationRequests")
                .split(body())
                    .log(LoggingLevel.INFO, log, "Starting synchronization in order to try to create transport once again: ${body}.")
                    .setHeader("agentId", simple("${body.agentId}"))
                    .setHeader("synchronizationRequest", body())
                    .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .end()
            .endDoTry()
            .doCatch(MissingDependenciesForTransportFunctionalityException.class)
                .setHeader("errorMessage", simple("Exception during transport creation. Cause: ${exception.message}."))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("transportService", "completeTransportUpdate")
            .endDoTry()
            .doCatch(TransportCreationValidationException.class)
                .setHeader("errorMessage", simple("Exception during transport creation. Cause: ${exception.message}."))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("transportService", "completeTransportUpdate")
            .endDoTry()
            .doCatch(MissingIntegrationAdvisoryReferenceException.class)
                .setHeader("errorMessage", simple("Exception during transport creation. Cause: ${exception.message}."))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("transportService", "completeTransportUpdate")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("Exception during transport creation. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .bean("transportService", "completeTransportUpdate")
            .endDoTry();


        // The incoming event is saved in a header before the bean calls that may replace the body.
        // requestId and organizationId are then read from the body as processSynchronizationResult
        // leaves it.
        from("seda:performTransportCreationAgainAfterSynchronization?purgeWhenStopping=true")
            .routeId("performTransportCreationAgainAfterSynchronizationRoute")
            .doTry()
                  .setHeader("synchronizationFinishedEvent", body())
                  .bean("transportService", "processSynchronizationResult")
                  .setHeader("requestId", simple("${body.requestId}"))
                  .setHeader("organizationId", simple("${body.organizationId}"))
                  .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                  .to("seda:createOrUpdateTransport")
            .endDoTry()
            .doCatch(Exception.class)
                  .setHeader("errorMessage", simple("Exception during transport creation. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                  .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                  .bean("transportService", "completeTransportUpdate")
            .endDoTry();
    }
}
