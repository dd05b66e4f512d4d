package com.garravan.irt.devops.transport.creationprocess;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Routes of a start-transports process: registration and licence checks, one transport creation
 * per request, then, when the creation of every transport has reported back on
 * {@link #TRANSPORT_CREATION_FINISHED_ENDPOINT}, the end of the process (or the rollback of its
 * transports and tickets when it failed).
 */
@Slf4j
@Component
public class StartTransportsRouter extends RouteBuilder {

    static final String START_TRANSPORTS_ENDPOINT = "direct:startTransportsEntryPoint";
    /**
     * Where the creation of one transport reports its CreateTransportResult.
     */
    public static final String TRANSPORT_CREATION_FINISHED_ENDPOINT = "seda:transportCreationFinished";
    static final String START_TRANSPORTS_RESULT_MAP = "startTransportsResultMap";

    @Override
    public void configure() {
        from(START_TRANSPORTS_ENDPOINT)
            .routeId("startTransportsEntryPoint")
            .setHeader("startTransportsRequest", body())
            .bean("startTransportsProcessor", "registerNewStartTransportsProcess")
            .setBody(simple("${header.startTransportsRequest.createTransportRequests}"))
            .split(body())
                .setHeader("requestId", simple("${body.requestId}"))
                .to("direct:createTransportEntryPoint")
            .end();

        from(TRANSPORT_CREATION_FINISHED_ENDPOINT + "?purgeWhenStopping=true")
            .routeId("transportCreationFinishedRoute")
            .bean("startTransportsProcessor", "processTransportCreationFinishedEvent")
            .filter(simple("${body.allTransportCreationRequestsFinished}"))
                .setHeader("requestId", simple("${body.requestId}"))
                .doTry()
                    .bean("startTransportsProcessor", "finishStartTransportsOperation")
                .endDoTry()
                .doCatch(Exception.class)
                    .setHeader("errorMessage", simple("${exception.message}"))
                    .log(LoggingLevel.ERROR, log, "Start transports process ${header.requestId} failed: ${header.errorMessage}")
                    .bean("startTransportsProcessor", "rollbackTransportsAndTickets")
                .end()
            .end();
    }
}
