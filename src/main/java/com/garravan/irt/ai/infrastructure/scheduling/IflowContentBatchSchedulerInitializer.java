package com.garravan.irt.ai.infrastructure.scheduling;

import com.garravan.irt.ai.application.batch.service.IflowContentBatchCleanupService;
import com.garravan.irt.ai.application.batch.service.IflowContentBatchPollService;
import com.garravan.irt.ai.application.chat.AiChatSessionCleanupService;
import com.garravan.irt.ai.application.documentation.embedding.batch.IflowDocumentationEmbeddingBatchService;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Schedules, with Camel timer routes, the rest of the iFlow content batch cycle next to the
 * documentation batch creation: polling the open batches at OpenAI, creating embedding batches,
 * removing finished batches and removing inactive chat sessions.
 */
@Slf4j
@Component
public class IflowContentBatchSchedulerInitializer {

    private static final String POLL_ROUTE_ID = "iflowContentBatchPollRoute";
    private static final String EMBEDDING_ROUTE_ID = "iflowDocumentationEmbeddingBatchInitRoute";
    private static final String CLEANUP_ROUTE_ID = "iflowContentBatchCleanupRoute";
    private static final String CHAT_CLEANUP_ROUTE_ID = "aiChatSessionCleanupRoute";

    private final CamelContext camelContext;
    private final IflowContentBatchPollService iflowContentBatchPollService;
    private final IflowDocumentationEmbeddingBatchService iflowDocumentationEmbeddingBatchService;
    private final IflowContentBatchCleanupService iflowContentBatchCleanupService;
    private final AiChatSessionCleanupService aiChatSessionCleanupService;
    private final long pollPeriodMs;
    private final long embeddingBatchPeriodMs;
    private final long cleanupPeriodMs;

    public IflowContentBatchSchedulerInitializer(
            CamelContext camelContext,
            IflowContentBatchPollService iflowContentBatchPollService,
            IflowDocumentationEmbeddingBatchService iflowDocumentationEmbeddingBatchService,
            IflowContentBatchCleanupService iflowContentBatchCleanupService,
            AiChatSessionCleanupService aiChatSessionCleanupService,
            @Value("${irt.ai.batch-poll-period-ms:300000}") long pollPeriodMs,
            @Value("${irt.ai.embedding-batch-period-ms:600000}") long embeddingBatchPeriodMs,
            @Value("${irt.ai.cleanup-period-ms:3600000}") long cleanupPeriodMs
    ) {
        this.camelContext = camelContext;
        this.iflowContentBatchPollService = iflowContentBatchPollService;
        this.iflowDocumentationEmbeddingBatchService = iflowDocumentationEmbeddingBatchService;
        this.iflowContentBatchCleanupService = iflowContentBatchCleanupService;
        this.aiChatSessionCleanupService = aiChatSessionCleanupService;
        this.pollPeriodMs = pollPeriodMs;
        this.embeddingBatchPeriodMs = embeddingBatchPeriodMs;
        this.cleanupPeriodMs = cleanupPeriodMs;
    }

    @PostConstruct
    public void initializeSchedulers() {
        log.debug("#initializeSchedulers");
        try {
            for (String routeId : new String[]{POLL_ROUTE_ID, EMBEDDING_ROUTE_ID, CLEANUP_ROUTE_ID, CHAT_CLEANUP_ROUTE_ID}) {
                cancelScheduling(routeId);
            }
            camelContext.addRoutes(createRouter());
        } catch (Exception e) {
            // Logged only, so a scheduling problem never stops startup.
            log.error("Scheduler initialization failed: {}", e.getMessage(), e);
        }
    }

    private RouteBuilder createRouter() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from("timer://iflowContentBatchPollTimer?fixedRate=true&period=" + pollPeriodMs)
                        .routeId(POLL_ROUTE_ID)
                        .log(LoggingLevel.DEBUG, log, "Polling iflow content batches")
                        .process(exchange -> iflowContentBatchPollService.pollIflowContentBatches())
                        .end();
                from("timer://iflowDocumentationEmbeddingBatchInitTimer?fixedRate=true&period=" + embeddingBatchPeriodMs)
                        .routeId(EMBEDDING_ROUTE_ID)
                        .log(LoggingLevel.DEBUG, log, "Starting iflow documentation embedding batch creation")
                        .process(exchange -> iflowDocumentationEmbeddingBatchService.createEmbeddingBatches())
                        .end();
                from("timer://iflowContentBatchCleanupTimer?fixedRate=true&period=" + cleanupPeriodMs)
                        .routeId(CLEANUP_ROUTE_ID)
                        .log(LoggingLevel.DEBUG, log, "Cleaning up finished iflow content batches")
                        .process(exchange -> iflowContentBatchCleanupService.deleteCompletedBatchesOlderThanOneDay())
                        .end();
                from("timer://aiChatSessionCleanupTimer?fixedRate=true&period=" + cleanupPeriodMs)
                        .routeId(CHAT_CLEANUP_ROUTE_ID)
                        .log(LoggingLevel.DEBUG, log, "Cleaning up inactive AI chat sessions")
                        .process(exchange -> aiChatSessionCleanupService.deleteSessionsOlderThanRetentionPeriod())
                        .end();
            }
        };
    }

    private void cancelScheduling(String routeId) throws Exception {
        if (camelContext.getRoute(routeId) != null) {
            camelContext.getRouteController().stopRoute(routeId, 60L, TimeUnit.SECONDS);
            camelContext.removeRoute(routeId);
        }
    }
}
