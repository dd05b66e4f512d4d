/*
 * Cancels iFlow documentation work for one agent inside one transaction: it fails the agent's
 * active batches, fails pending documentation, fails embedding work when embeddings are available,
 * then switches documentation off on the agent and saves it. Each active batch is handled by the
 * BatchPersistenceService registered for its batch type, looked up in a map built once in the
 * constructor. Pending documentation and documentation lacking embeddings are drained in pages of
 * up to 800 ids, re-querying after each page, with a counter that bounds the loops. Only the
 * batches that were failed successfully are returned.
 */
package com.garravan.irt.ai.application.batch.service;

import com.garravan.irt.ai.application.batch.BatchPersistenceService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IflowContentBatchDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class IflowContentBatchCancellationPersistenceService {

    /**
     * The same reason text is written to batches, their records and documentation, so all
     * cancelled entries share one message.
     */
    private static final String USER_CANCELLATION_REASON = "Cancelled by user: iFlow documentation disabled";
    /**
     * Each query fetches at most this many entries, and each mark call receives at most this many
     * ids.
     */
    private static final int PENDING_FAIL_BATCH_SIZE = 800;
    /**
     * A drain loop breaks after its 1001st page, since guard must exceed 1000, so one call fails
     * at most 800,800 entries per loop.
     */
    private static final int MAX_DRAIN_ITERATIONS = 1000;

    private final Map<BatchType, BatchPersistenceService> batchPersistenceServices;
    private final IflowContentBatchDao iflowContentBatchDao;
    private final IflowDocumentationDao iflowDocumentationDao;
    private final IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao;
    private final AgentDao agentDao;

    public IflowContentBatchCancellationPersistenceService(
            List<BatchPersistenceService> batchPersistenceServices,
            IflowContentBatchDao iflowContentBatchDao,
            IflowDocumentationDao iflowDocumentationDao,
            IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao,
            AgentDao agentDao
    ) {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two services
        // reporting the same batch type stop construction.
        this.batchPersistenceServices = batchPersistenceServices.stream()
                .collect(Collectors.toMap(BatchPersistenceService::getSupportedBatchType, Function.identity()));
        this.iflowContentBatchDao = iflowContentBatchDao;
        this.iflowDocumentationDao = iflowDocumentationDao;
        this.iflowDocumentationEmbeddingDao = iflowDocumentationEmbeddingDao;
        this.agentDao = agentDao;
    }

    /**
     * Exceptions from single batches are swallowed in markBatchesAsFailed, but an unchecked
     * exception from the documentation, embedding or agent steps propagates and, by Spring's
     * default rule, rolls back the whole transaction.
     */
    @Transactional
    public List<IflowContentBatch> failBatchesAndDisableDocumentation(
            Agent agent,
            String agentId,
            String organizationId,
            boolean batchMode
    ) {
        List<IflowContentBatch> activeBatches = iflowContentBatchDao.findActiveBatchesForAgent(agentId, organizationId);
        log.debug(
                "#failBatchesAndDisableDocumentation agentId={} organizationId={} activeBatches={}",
                agentId,
                organizationId,
                activeBatches.size()
        );

        // Steps run in order: batches, then pending documentation, then embeddings, and the agent
        // flag last.
        List<IflowContentBatch> failedBatches = markBatchesAsFailed(activeBatches, agentId, organizationId);
        failPendingDocumentations(agentId, organizationId);
        failEmbeddings(agentId, organizationId);

        // The flag is changed on the deserialized view, and serializeAdditionalData runs before
        // the update so the change is part of what gets saved.
        agent.getDeserializedAdditionalData().setEnableIFlowDocumentation(false);
        agent.serializeAdditionalData();
        agentDao.update(agent, batchMode);
        return failedBatches;
    }

    /**
     * A batch with no registered service, or whose marking throws, is logged and left out of the
     * returned list; the remaining batches still proceed.
     */
    private List<IflowContentBatch> markBatchesAsFailed(
            List<IflowContentBatch> activeBatches,
            String agentId,
            String organizationId
    ) {
        List<IflowContentBatch> failedBatches = new ArrayList<>();
        for (IflowContentBatch activeBatch : activeBatches) {
            try {
                resolveBatchPersistenceService(activeBatch.getBatchType())
                        .markBatchAndRecordsAsFailed(activeBatch, USER_CANCELLATION_REASON);
                failedBatches.add(activeBatch);
            } catch (Exception exception) {
                log.error(
                        "#markBatchesAsFailed failed for internalBatchId={} agentId={} organizationId={}",
                        activeBatch.getId(),
                        agentId,
                        organizationId,
                        exception
                );
            }
        }
        return failedBatches;
    }

    private void failPendingDocumentations(String agentId, String organizationId) {
        int totalFailed = 0;
        int guard = 0;
        List<IflowDocumentation> pendingDocumentations;
        // The query is repeated instead of paged by offset, so each pass picks up the next entries
        // still PENDING; e.g. 2,000 pending entries go in pages of 800, 800 and 400, then an empty
        // result ends the loop with totalFailed 2,000 and no warning.
        while (!(pendingDocumentations = iflowDocumentationDao.findByStatus(
                IflowDocumentationStatus.PENDING,
                PENDING_FAIL_BATCH_SIZE,
                agentId,
                organizationId
        )).isEmpty()) {
            List<String> pendingIds = pendingDocumentations.stream()
                    .map(AbstractEntity::getId)
                    .collect(Collectors.toList());
            // The returned count is the only progress signal the loop checks.
            int markedCount = iflowDocumentationDao.markAsFailedByIds(
                    pendingIds,
                    IflowDocumentationStatus.PENDING,
                    USER_CANCELLATION_REASON,
                    new Date(),
                    agentId,
                    organizationId
            );
            totalFailed += markedCount;
            // Stop when nothing was marked or the iteration limit is exceeded, to avoid an endless loop
            if (markedCount == 0 || ++guard > MAX_DRAIN_ITERATIONS) {
                log.warn(
                        "#failPendingDocumentations stopped early agentId={} organizationId={} totalFailed={} iterations={}",
                        agentId,
                        organizationId,
                        totalFailed,
                        guard
                );
                break;
            }
        }
        log.debug(
                "#failPendingDocumentations failedPendingDocumentations={} agentId={} organizationId={}",
                totalFailed,
                agentId,
                organizationId
        );
    }

    private void failEmbeddings(String agentId, String organizationId) {
        // When embeddings are unavailable, neither in-batch embeddings nor documentation lacking
        // embeddings are touched.
        if (!iflowDocumentationEmbeddingDao.isEmbeddingAvailable()) {
            return;
        }

        // In-batch embeddings are failed first, then documentation that still has no embedding.
        int failedInBatch = iflowDocumentationEmbeddingDao.markInBatchEmbeddingsAsFailedPerAgent(
                USER_CANCELLATION_REASON,
                agentId,
                organizationId
        );
        int failedDocumentations = failDocumentationsNeedingEmbedding(agentId, organizationId);
        log.debug(
                "#failEmbeddings failedInBatchEmbeddings={} failedDocumentations={} agentId={} organizationId={}",
                failedInBatch,
                failedDocumentations,
                agentId,
                organizationId
        );
    }

    /**
     * Uses the same drain pattern as failPendingDocumentations, but takes ids from the embedding
     * DAO and marks them through the documentation DAO with COMPLETED as the status argument;
     * returns the total marked count.
     */
    private int failDocumentationsNeedingEmbedding(String agentId, String organizationId) {
        int totalFailed = 0;
        int guard = 0;
        List<IflowDocumentation> documentationsNeedingEmbedding;
        while (!(documentationsNeedingEmbedding = iflowDocumentationEmbeddingDao.findDocumentationsWithoutEmbedding(
                PENDING_FAIL_BATCH_SIZE,
                agentId,
                organizationId
        )).isEmpty()) {
            List<String> ids = documentationsNeedingEmbedding.stream()
                    .map(AbstractEntity::getId)
                    .collect(Collectors.toList());
            int markedCount = iflowDocumentationDao.markAsFailedByIds(
                    ids,
                    IflowDocumentationStatus.COMPLETED,
                    USER_CANCELLATION_REASON,
                    new Date(),
                    agentId,
                    organizationId
            );
            totalFailed += markedCount;
            // Same stop rule as the pending loop, though this warning omits the iteration count.
            if (markedCount == 0 || ++guard > MAX_DRAIN_ITERATIONS) {
                log.warn(
                        "#failDocumentationsNeedingEmbedding stopped early agentId={} organizationId={} totalFailed={}",
                        agentId,
                        organizationId,
                        totalFailed
                );
                break;
            }
        }
        return totalFailed;
    }

    /**
     * The exception thrown for an unregistered type is caught in markBatchesAsFailed, so only that
     * batch is skipped.
     */
    private BatchPersistenceService resolveBatchPersistenceService(BatchType batchType) {
        BatchPersistenceService batchPersistenceService = batchPersistenceServices.get(batchType);
        if (batchPersistenceService == null) {
            throw new IllegalStateException("Unsupported batch type: " + batchType);
        }
        return batchPersistenceService;
    }
}
