package com.garravan.irt.ai.infrastructure.documentation.sync;

import com.garravan.irt.ai.application.documentation.sync.IflowDocumentationSyncMode;
import com.garravan.irt.ai.application.documentation.sync.IflowDocumentationSyncProcessContext;
import com.garravan.irt.ai.application.documentation.sync.IflowDocumentationSyncService;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.dao.service.AgentSearchService;

import java.util.UUID;
import java.util.concurrent.Executor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Starts a documentation sync of one agent on the IO executor and returns its process id at once;
 * one sync per agent runs at a time.
 */
@Slf4j
@Component
public class IflowDocumentationSyncStarter {

    private final IflowDocumentationSyncService iflowDocumentationSyncService;
    private final IflowDocumentationSyncProcessManager iflowDocumentationSyncProcessManager;
    private final AgentSearchService agentSearchService;
    private final Executor ioAsyncExecutor;

    public IflowDocumentationSyncStarter(
            IflowDocumentationSyncService iflowDocumentationSyncService,
            IflowDocumentationSyncProcessManager iflowDocumentationSyncProcessManager,
            AgentSearchService agentSearchService,
            @Qualifier("ioAsyncExecutor") Executor ioAsyncExecutor
    ) {
        this.iflowDocumentationSyncService = iflowDocumentationSyncService;
        this.iflowDocumentationSyncProcessManager = iflowDocumentationSyncProcessManager;
        this.agentSearchService = agentSearchService;
        this.ioAsyncExecutor = ioAsyncExecutor;
    }

    public synchronized String start(String agentId, String organizationId, IflowDocumentationSyncMode syncMode) {
        log.debug("#start agentId={} organizationId={} syncMode={}", agentId, organizationId, syncMode);
        // The agent must belong to the caller's organization before anything is registered.
        agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId);
        if (iflowDocumentationSyncProcessManager.isRunning(organizationId, agentId)) {
            throw new ApplicationException("A documentation sync is already running for this agent");
        }

        String processId = UUID.randomUUID().toString();
        IflowDocumentationSyncProcessContext processContext = new IflowDocumentationSyncProcessContext(
                processId, organizationId, agentId, syncMode
        );
        processContext.logProgress("Sync started (mode " + syncMode + ")");
        iflowDocumentationSyncProcessManager.register(processContext);
        ioAsyncExecutor.execute(() -> iflowDocumentationSyncService.execute(processContext));
        return processId;
    }
}
