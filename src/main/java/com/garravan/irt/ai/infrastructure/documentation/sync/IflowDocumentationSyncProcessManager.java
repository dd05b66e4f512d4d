package com.garravan.irt.ai.infrastructure.documentation.sync;

import com.garravan.irt.ai.application.documentation.sync.IflowDocumentationSyncProcessContext;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Keeps the contexts of running and recently finished documentation syncs in memory, so their
 * progress can be read by process id for 12 hours.
 */
@Slf4j
@Component
public class IflowDocumentationSyncProcessManager {

    private final Cache<String, IflowDocumentationSyncProcessContext> processContexts = Caffeine.newBuilder()
            .expireAfterWrite(12L, TimeUnit.HOURS)
            .build();

    public void register(IflowDocumentationSyncProcessContext processContext) {
        log.debug("#register processId={} agentId={}", processContext.getRequestId(), processContext.getAgentId());
        processContexts.put(processContext.getRequestId(), processContext);
    }

    /**
     * @throws ObjectNotFoundException for an unknown or expired process id
     */
    public IflowDocumentationSyncProcessContext get(String processId) {
        IflowDocumentationSyncProcessContext processContext = processId != null ? processContexts.getIfPresent(processId) : null;
        if (processContext == null) {
            throw new ObjectNotFoundException("Sync process not found: " + processId);
        }
        return processContext;
    }

    /**
     * Whether a sync of the agent is still running.
     */
    public boolean isRunning(String organizationId, String agentId) {
        return processContexts.asMap().values().stream()
                .anyMatch(context -> !context.isFinished()
                        && organizationId.equals(context.getOrganizationId())
                        && agentId.equals(context.getAgentId()));
    }
}
