/*
 * Schedules a recurring purge of expired MCP connector authorizations through a Camel timer route,
 * built when the bean is created. The constructor turns the configured initial delay and interval,
 * both in milliseconds, into a timer endpoint URI. Initialization first stops and removes any
 * route already registered under the same id, then adds a fresh route that calls the cleanup
 * service's purge on every tick. Any failure during initialization is logged and swallowed, so the
 * application still starts, but no cleanup is scheduled.
 */
package com.garravan.irt.ai.infrastructure.mcpconnector;

import com.garravan.irt.ai.application.mcpconnector.McpConnectorAuthorizationCleanupService;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Schedules periodic cleanup of expired MCP connector authorizations when the MCP connector
 * is enabled.
 */
@Slf4j
@Component
@ConditionalOnMcpConnectorEnabled
public class McpConnectorAuthorizationCleanupSchedulerInitializer {

    /**
     * This id names the new route and is also the key used to find and remove an earlier one, so
     * both uses must stay identical.
     */
    private static final String CLEANUP_ROUTE_ID = "mcpConnectorAuthorizationCleanupRoute";

    private static final String CLEANUP_SOURCE_TEMPLATE =
        "timer://mcpConnectorAuthorizationCleanupTimer?delay=%d&period=%d";

    private final CamelContext camelContext;
    private final McpConnectorAuthorizationCleanupService cleanupService;
    private final String cleanupSource;

    public McpConnectorAuthorizationCleanupSchedulerInitializer(
        CamelContext camelContext,
        McpConnectorAuthorizationCleanupService cleanupService,
        @Value("${irt.mcp.connector.cleanup-initial-delay-ms:600000}") long cleanupInitialDelayMs,
        @Value("${irt.mcp.connector.cleanup-interval-ms:3600000}") long cleanupIntervalMs
    ) {
        this.camelContext = camelContext;
        this.cleanupService = cleanupService;
        // With the defaults of 600000 and 3600000 the URI ends in delay=600000&period=3600000, so
        // the first purge runs ten minutes after the route starts and then hourly.
        this.cleanupSource = String.format(CLEANUP_SOURCE_TEMPLATE, cleanupInitialDelayMs, cleanupIntervalMs);
    }

    @PostConstruct
    public void initializeSchedulers() {
        log.debug("#initializeSchedulers");
        try {
            // An existing route with this id is removed before the new one is added, so running
            // initialization again does not clash over the id.
            cancelScheduling(CLEANUP_ROUTE_ID);
            camelContext.addRoutes(createCleanupRouter());
        } catch (Exception exception) {
            // Exceptions, including those wrapped by cancelScheduling, stop here: bean creation
            // succeeds and only the log shows that no cleanup route exists.
            log.error("Scheduler initialization failed: {}", exception.getMessage(), exception);
        }
    }

    private RouteBuilder createCleanupRouter() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from(cleanupSource)
                    .routeId(CLEANUP_ROUTE_ID)
                    .log(LoggingLevel.DEBUG, log, "Starting MCP connector authorization cleanup")
                    .process(exchange -> cleanupService.purgeExpiredAuthorizations())
                    .end();
            }
        };
    }

    private void cancelScheduling(String routeId) {
        try {
            if (camelContext.getRoute(routeId) == null) {
                return;
            }
            // The route gets up to 60 seconds to stop gracefully, and Camel removes a route only
            // once it is stopped.
            camelContext.getRouteController().stopRoute(routeId, 60, TimeUnit.SECONDS);
            camelContext.removeRoute(routeId);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
