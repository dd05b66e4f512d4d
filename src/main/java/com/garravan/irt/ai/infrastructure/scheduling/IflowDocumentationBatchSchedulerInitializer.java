/*
 * Registers a Camel timer route at startup that repeatedly asks the batch service to create iflow
 * documentation batches. The constructor builds the timer endpoint from a configurable period,
 * 180000 ms by default. After construction, initializeSchedulers removes any route already holding
 * the same id and then adds a fresh one, so running it again does not leave two timers. Any
 * failure during setup is logged rather than thrown, so bean creation still completes.
 */
package com.garravan.irt.ai.infrastructure.scheduling;

import com.garravan.irt.ai.application.documentation.batch.IflowDocumentationBatchService;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Schedules periodic creation of iflow documentation batches using a Camel timer route.
 */
@Slf4j
@Component
public class IflowDocumentationBatchSchedulerInitializer {

    private static final String batchInitRouteId = "iflowDocumentationBatchInitRoute";
    /**
     * The %d placeholder receives the period in milliseconds; fixedRate=true makes the timer fire
     * on a fixed rate.
     */
    private static final String batchInitSourceTemplate = "timer://iflowDocumentationBatchInitTimer?fixedRate=true&period=%d";

    private final CamelContext camelContext;
    private final IflowDocumentationBatchService iflowDocumentationBatchService;
    private final String batchInitSource;

    public IflowDocumentationBatchSchedulerInitializer(
            CamelContext camelContext,
            IflowDocumentationBatchService iflowDocumentationBatchService,
            @Value("${irt.ai.documentation-batch-period-ms:180000}") long documentationBatchPeriodMs
    ) {
        this.camelContext = camelContext;
        this.iflowDocumentationBatchService = iflowDocumentationBatchService;
        // For example, with the default of 180000 the source becomes the template ending in
        // period=180000.
        this.batchInitSource = String.format(batchInitSourceTemplate, documentationBatchPeriodMs);
    }

    @PostConstruct
    public void initializeSchedulers() {
        log.debug("#initializeSchedulers");
        try {
            cancelScheduling(batchInitRouteId);
            camelContext.addRoutes(createBatchInitRouter());
        } catch (Exception e) {
            log.error("Scheduler initialization failed: {}", e.getMessage(), e);
        }
    }

    private RouteBuilder createBatchInitRouter() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                // Each timer tick logs at debug level and then calls
                // createIflowDocumentationBatches.
                from(batchInitSource)
                        .routeId(batchInitRouteId)
                        .log(LoggingLevel.DEBUG, log, "Starting iflow documentation batch creation")
                        .process(exchange -> iflowDocumentationBatchService.createIflowDocumentationBatches())
                        .end();
            }
        };
    }

    private void cancelScheduling(String routeId) {
        try {
            if (camelContext.getRoute(routeId) != null) {
                // The route must be stopped before Camel will remove it; the stop waits up to 60
                // seconds for in-flight work.
                camelContext.getRouteController().stopRoute(routeId, 60L, TimeUnit.SECONDS);
                camelContext.removeRoute(routeId);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
