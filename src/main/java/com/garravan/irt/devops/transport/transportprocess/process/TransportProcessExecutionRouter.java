package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

import java.util.HashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Consumes the queue the transport process starter sends registered processes to: each process is
 * executed in turn by the transport execution service and finished afterwards, with the error when
 * it failed.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TransportProcessExecutionRouter extends RouteBuilder {

    static final String EXECUTE_TRANSPORT_PROCESSES_ENDPOINT = "seda:executeTransportProcesses";

    private final TransportProcessFinalizer transportProcessFinalizer;

    @Override
    public void configure() {
        from(EXECUTE_TRANSPORT_PROCESSES_ENDPOINT + "?purgeWhenStopping=true")
            .routeId("executeTransportProcessesRoute")
            // Shared by the processes of one request, so an object handled by one transport of a
            // batch is not transported again by the next one.
            .process(exchange -> exchange.getIn().setHeader("processedObjectIdsPerTypeMap", new HashMap<>()))
            .split(body())
                .doTry()
                    // Resolved when the first process arrives, not when the route starts.
                    .toD("bean:transportExecutionService?method=executeTransport")
                    .process(exchange -> transportProcessFinalizer.finishTransportProcess(
                        exchange.getIn().getBody(TransportProcess.class), null
                    ))
                .endDoTry()
                .doCatch(Exception.class)
                    .setHeader("errorMessage", simple("Exception during transport process execution. Cause: ${exception.message}"))
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .process(exchange -> transportProcessFinalizer.finishTransportProcess(
                        exchange.getIn().getBody(TransportProcess.class),
                        exchange.getIn().getHeader("errorMessage", String.class)
                    ))
                .end()
            .end();

        from(TransportProcessSynchronizationService.AFTER_INITIAL_SYNCHRONIZATION_ENDPOINT + "?purgeWhenStopping=true")
            .routeId("executeTransportProcessesAfterInitialSynchronizationRoute")
            .bean("transportProcessSynchronizationService", "continueAfterInitialSynchronization");
    }
}
