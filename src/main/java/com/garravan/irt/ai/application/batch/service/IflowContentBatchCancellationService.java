package com.garravan.irt.ai.application.batch.service;

import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.progress.ProcessLock;
import com.garravan.irt.dao.daowrapper.IflowContentBatchDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.service.AgentSearchService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Shows and carries out the cancellation of an agent's in-progress iFlow documentation: its
 * batches are failed locally and cancelled at OpenAI, and documentation is switched off.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowContentBatchCancellationService {

    private final AgentSearchService agentSearchService;
    private final IflowContentBatchDao iflowContentBatchDao;
    private final IflowDocumentationDao iflowDocumentationDao;
    private final IflowContentBatchCancellationPersistenceService iflowContentBatchCancellationPersistenceService;
    private final PropertyBasedOpenAIClientProvider openAIClientProvider;

    /**
     * What disabling documentation for the agent would cancel; the agent must belong to the
     * organization.
     */
    public DisableImpactPreview previewDisableImpact(String agentId, String organizationId, boolean batchMode) {
        log.debug("#previewDisableImpact agentId={} organizationId={} batchMode={}", agentId, organizationId, batchMode);
        agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId);

        int activeBatches = iflowContentBatchDao.findActiveBatchesForAgent(agentId, organizationId).size();
        int pendingDocumentations = iflowDocumentationDao.countByStatusPerAgent(
                IflowDocumentationStatus.PENDING, agentId, organizationId
        );
        int inBatchDocumentations = iflowDocumentationDao.countByStatusPerAgent(
                IflowDocumentationStatus.IN_BATCH, agentId, organizationId
        );
        return new DisableImpactPreview(activeBatches, pendingDocumentations, inBatchDocumentations);
    }

    /**
     * Fails the agent's active batches and outstanding documentation, switches documentation off
     * and then cancels the failed batches at OpenAI. Runs under the agent's batch lock, so no poll
     * or batch creation works on the agent at the same time.
     */
    public void cancelInProgressDocumentation(String agentId, String organizationId, boolean batchMode) {
        log.debug("#cancelInProgressDocumentation agentId={} organizationId={} batchMode={}", agentId, organizationId, batchMode);
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId);

        String lockKey = "iflow_batch_content_" + organizationId + "_" + agentId;
        ProcessLock.lock(lockKey);
        List<IflowContentBatch> failedBatches;
        try {
            failedBatches = iflowContentBatchCancellationPersistenceService.failBatchesAndDisableDocumentation(
                    agent, agentId, organizationId, batchMode
            );
        } finally {
            ProcessLock.unlock(lockKey);
        }

        // The remote cancel is best effort and runs after the local state is committed, so a
        // failure at OpenAI leaves nothing half done here.
        for (IflowContentBatch failedBatch : failedBatches) {
            try {
                openAIClientProvider.getClient(organizationId, failedBatch.getBatchType())
                        .cancelBatchJob(failedBatch.getOpenaiBatchId());
            } catch (Exception exception) {
                log.warn(
                        "#cancelInProgressDocumentation failed to cancel openAiBatchId={} agentId={} organizationId={}: {}",
                        failedBatch.getOpenaiBatchId(), agentId, organizationId, exception.getMessage()
                );
            }
        }
        log.debug("#cancelInProgressDocumentation agentId={} cancelledBatches={}", agentId, failedBatches.size());
    }

    /**
     * Counts of what a cancellation would stop.
     */
    public record DisableImpactPreview(
            int activeBatches,
            int pendingDocumentations,
            int inBatchDocumentations
    ) {
    }
}
