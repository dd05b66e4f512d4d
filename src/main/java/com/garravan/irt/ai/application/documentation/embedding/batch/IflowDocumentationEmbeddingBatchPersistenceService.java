package com.garravan.irt.ai.application.documentation.embedding.batch;

import com.garravan.irt.ai.application.batch.BatchPersistenceService;
import com.garravan.irt.ai.application.batch.service.IflowContentBatchPersistenceService;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.IflowContentBatchDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores embedding batches: links the documentations to a new batch, then writes the vectors of
 * the batch output (comma-separated floats per record) or the failures.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationEmbeddingBatchPersistenceService implements BatchPersistenceService {

    private final IflowContentBatchDao iflowContentBatchDao;
    private final IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao;
    private final IflowContentBatchPersistenceService iflowContentBatchPersistenceService;

    /**
     * The batch row and the IN_BATCH embedding rows are written in one transaction.
     */
    @Transactional
    public void saveBatchAndLinkEntriesWithBatch(IflowContentBatch iflowContentBatch, List<IflowDocumentation> entries, String embeddingModel) {
        log.debug("#saveBatchAndLinkEntriesWithBatch batchId={} entriesCount={} model={}",
                iflowContentBatch.getId(), entries.size(), embeddingModel);
        iflowContentBatchDao.insert(iflowContentBatch);
        iflowDocumentationEmbeddingDao.upsertInBatchEmbeddings(
                entries.stream().map(IflowDocumentation::getId).toList(),
                iflowContentBatch.getId(),
                embeddingModel,
                new Date(),
                iflowContentBatch.getAgentId(),
                iflowContentBatch.getOrganizationId()
        );
    }

    @Transactional
    public void markEntriesAsFailed(List<IflowDocumentation> entries, String agentId, String organizationId, String errorMessage) {
        log.debug("#markEntriesAsFailed entriesCount={} agentId={} errorMessage={}", entries.size(), agentId, errorMessage);
        iflowDocumentationEmbeddingDao.upsertFailedEmbeddings(
                entries.stream().map(IflowDocumentation::getId).toList(),
                errorMessage,
                new Date(),
                agentId,
                organizationId
        );
    }

    @Override
    @Transactional
    public void markBatchAndRecordsAsFailed(IflowContentBatch iflowContentBatch, String failureMessage) {
        log.debug("#markBatchAndRecordsAsFailed batchId={} failureMessage={}", iflowContentBatch.getId(), failureMessage);
        iflowDocumentationEmbeddingDao.markEmbeddingsAsFailedByBatchId(
                iflowContentBatch.getId(),
                failureMessage,
                new Date(),
                iflowContentBatch.getAgentId(),
                iflowContentBatch.getOrganizationId()
        );
        iflowContentBatchPersistenceService.markBatchAsFailed(iflowContentBatch, failureMessage);
    }

    @Override
    @Transactional
    public void markBatchAndRecordsAsCompleted(
            IflowContentBatch iflowContentBatch,
            String outputFileId,
            Map<String, String> idToSuccessPayload,
            String model,
            String agentId,
            String organizationId
    ) {
        log.debug("#markBatchAndRecordsAsCompleted batchId={} recordCount={}",
                iflowContentBatch.getId(), idToSuccessPayload != null ? idToSuccessPayload.size() : 0);
        if (MapUtils.isEmpty(idToSuccessPayload)) {
            log.warn("#markBatchAndRecordsAsCompleted: no embeddings in output of batchId={}", iflowContentBatch.getId());
            return;
        }
        storeEmbeddings(iflowContentBatch, idToSuccessPayload, model, agentId, organizationId);
        iflowContentBatchPersistenceService.markBatchAsCompleted(iflowContentBatch, outputFileId);
    }

    @Override
    @Transactional
    public void markBatchAsPartiallyCompletedAndRecordsAsFailed(
            IflowContentBatch iflowContentBatch,
            String outputFileId,
            String batchErrorMessage,
            Map<String, String> idToSuccessPayload,
            Map<String, String> idToFailureMessage,
            String model,
            String agentId,
            String organizationId
    ) {
        log.debug("#markBatchAsPartiallyCompletedAndRecordsAsFailed batchId={} successCount={} failureCount={}",
                iflowContentBatch.getId(), idToSuccessPayload.size(), idToFailureMessage.size());
        storeEmbeddings(iflowContentBatch, idToSuccessPayload, model, agentId, organizationId);
        Date now = new Date();
        for (Map.Entry<String, String> failure : idToFailureMessage.entrySet()) {
            iflowDocumentationEmbeddingDao.upsertFailedEmbeddings(
                    List.of(failure.getKey()), failure.getValue(), now, agentId, organizationId
            );
        }
        iflowContentBatchPersistenceService.markBatchAsPartiallyCompleted(iflowContentBatch, outputFileId, batchErrorMessage);
    }

    @Override
    public BatchType getSupportedBatchType() {
        return BatchType.DOCUMENTATION_EMBEDDING;
    }

    private void storeEmbeddings(
            IflowContentBatch iflowContentBatch,
            Map<String, String> idToSuccessPayload,
            String model,
            String agentId,
            String organizationId
    ) {
        Date now = new Date();
        for (Map.Entry<String, String> entry : idToSuccessPayload.entrySet()) {
            String payload = entry.getValue();
            if (StringUtils.isBlank(payload)) {
                iflowDocumentationEmbeddingDao.upsertFailedEmbeddings(
                        List.of(entry.getKey()), "Missing embedding in batch output", now, agentId, organizationId
                );
                continue;
            }
            // The processor renders the vector as comma-separated floats; pgvector reads it in
            // brackets.
            iflowDocumentationEmbeddingDao.completeInBatchEmbedding(
                    entry.getKey(),
                    iflowContentBatch.getId(),
                    "[" + payload + "]",
                    model,
                    now,
                    agentId,
                    organizationId
            );
        }
    }
}
