/*
 * Persists the state changes of IFlow documentation records and their content batch as a
 * documentation batch moves from submission to a final outcome. A new batch is inserted, and its
 * entries are linked to it, stamped and moved to IN_BATCH. Entries can also be failed without
 * touching any batch. Once output arrives, a whole batch is failed, completed or partly completed.
 * Completed text is stored only when IflowDocumentationRenderer.parse accepts it; otherwise that
 * record is failed with a fixed message. The three outcome methods update the records first and
 * change the batch status last through IflowContentBatchPersistenceService, and each writing
 * method runs in its own transaction.
 */
package com.garravan.irt.ai.application.documentation.batch;

import com.garravan.irt.ai.application.batch.BatchPersistenceService;
import com.garravan.irt.ai.application.batch.service.IflowContentBatchPersistenceService;
import com.garravan.irt.ai.domain.documentation.IflowDocumentationRenderer;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.IflowContentBatchDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implements BatchPersistenceService for the DOCUMENTATION batch type, as getSupportedBatchType
 * reports.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationBatchPersistenceService implements BatchPersistenceService {

    private final IflowDocumentationDao iflowDocumentationDao;
    private final IflowContentBatchPersistenceService iflowContentBatchPersistenceService;
    private final IflowContentBatchDao iflowContentBatchDao;

    /**
     * The batch row is inserted before the loop, and its id is read after the insert for each
     * entry. All entries share one timestamp, taken before the insert. An empty list still inserts
     * the batch, and each entry is written by its own update call.
     */
    @Transactional
    public void saveBatchAndLinkEntriesWithBatch(
        IflowContentBatch iflowContentBatch,
        List<IflowDocumentation> entries
    ) {
        log.debug(
            "#saveBatchAndLinkEntriesWithBatch batchId={}, entriesCount={}, agentId={}, organizationId={}",
            iflowContentBatch.getId(), entries.size(), iflowContentBatch.getAgentId(), iflowContentBatch.getOrganizationId()
        );
        log.trace("#saveBatchAndLinkEntriesWithBatch iflowContentBatch={}, entries={}", iflowContentBatch, entries);

        Date currentDate = new Date();

        iflowContentBatchDao.insert(iflowContentBatch);

        for (IflowDocumentation iflowDocumentation : entries) {
            iflowDocumentation.assignToBatch(iflowContentBatch.getId());
            iflowDocumentation.setLastUpdatedAt(currentDate);
            iflowDocumentation.setStatus(IflowDocumentationStatus.IN_BATCH);

            iflowDocumentationDao.update(iflowDocumentation);
        }
    }

    /**
     * Each entry is marked failed in memory with the same message and then written one by one; no
     * batch row is touched.
     */
    @Transactional
    public void markEntriesAsFailed(List<IflowDocumentation> entries, String errorMessage) {
        log.debug("#markEntriesAsFailed entriesCount={}, errorMessage={}", entries.size(), errorMessage);
        log.trace("#markEntriesAsFailed entries={}", entries);

        for (IflowDocumentation iflowDocumentation : entries) {
            iflowDocumentation.markAsFailed(errorMessage);
            iflowDocumentationDao.update(iflowDocumentation);
        }
    }

    /**
     * Fails every record carrying this batch id in one bulk update scoped by the batch's agent and
     * organization, then fails the batch itself, all within the same transaction.
     */
    @Override
    @Transactional
    public void markBatchAndRecordsAsFailed(IflowContentBatch iflowContentBatch, String failureMessage) {
        log.debug(
            "#markBatchAndRecordsAsFailed batchId={}, agentId={}, organizationId={}, failureMessage={}",
            iflowContentBatch.getId(), iflowContentBatch.getAgentId(), iflowContentBatch.getOrganizationId(), failureMessage
        );

        iflowDocumentationDao.updateStatusAndErrorMessageByBatchId(
            iflowContentBatch.getId(),
            IflowDocumentationStatus.FAILED,
            failureMessage,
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
        Map<String, String> idToDocumentationText,
        String model,
        String agentId,
        String organizationId
    ) {
        log.debug(
            "#markBatchAndRecordsAsCompleted batchId={}, outputFileId={}, recordCount={}, model={}, agentId={}, organizationId={}",
            iflowContentBatch.getId(), outputFileId, idToDocumentationText != null ? idToDocumentationText.size() : 0,
            model, agentId, organizationId
        );
        log.trace("#markBatchAndRecordsAsCompleted recordIds={}", idToDocumentationText != null ? idToDocumentationText.keySet() : null);

        // A null or empty map returns before any record or the batch is touched, so the batch
        // keeps its earlier status.
        if (MapUtils.isEmpty(idToDocumentationText)) {
            log.warn(
                "#markBatchAndRecordsAsCompleted: idToDocumentationText is empty for batchId={}, agentId={}, organizationId={}",
                iflowContentBatch.getId(), agentId, organizationId
            );
            return;
        }

        List<String> ids = new ArrayList<>(idToDocumentationText.keySet());
        List<IflowDocumentation> existingDocumentations = iflowDocumentationDao.findByIds(ids, agentId, organizationId);

        // The lookup only guards against a batch whose records are all gone. If none is found,
        // nothing is written; if at least one is found, the loop below still runs over every id in
        // the map, not only over the records found.
        if (CollectionUtils.isEmpty(existingDocumentations)) {
            log.warn(
                "#markBatchAndRecordsAsCompleted: no documentation records found in DB for batchId={}, ids={}, agentId={}, organizationId={}",
                iflowContentBatch.getId(), ids, agentId, organizationId
            );
            return;
        }

        Date currentDate = new Date();

        String batchId = iflowContentBatch.getId();
        for (Map.Entry<String, String> idToDocumentationEntry : idToDocumentationText.entrySet()) {
            String recordId = idToDocumentationEntry.getKey();
            String documentationText = idToDocumentationEntry.getValue();

            // A null from parse means the text is not usable documentation JSON; that record gets
            // FAILED while the others proceed. Example: three ids with one non-JSON text give two
            // completed records, one failed record and a completed batch.
            if (IflowDocumentationRenderer.parse(documentationText) == null) {
                // Non-JSON content is marked as FAILED instead of being persisted as documentation.
                log.warn("#markBatchAndRecordsAsCompleted: non-JSON response for recordId={}, marking as failed", recordId);
                iflowDocumentationDao.markAsFailedById(
                    recordId, batchId, "OpenAI returned non-JSON documentation response",
                    new Date(), agentId, organizationId
                );
                continue;
            }

            iflowDocumentationDao.completeById(
                recordId, batchId, documentationText, model, currentDate, agentId, organizationId
            );
        }

        // Reached even when some or all records were failed in the loop, so the batch is marked
        // completed whatever the per-record outcomes.
        iflowContentBatchPersistenceService.markBatchAsCompleted(iflowContentBatch, outputFileId);
    }

    /**
     * Both maps must be non-null, since their sizes and key sets are read for logging before any
     * update.
     */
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
        log.debug(
            "#markBatchAsPartiallyCompletedAndRecordsAsFailed batchId={}, outputFileId={}, batchErrorMessage={}, successCount={}, failureCount={}, model={}, agentId={}, organizationId={}",
            iflowContentBatch.getId(), outputFileId, batchErrorMessage,
            idToSuccessPayload.size(), idToFailureMessage.size(), model, agentId, organizationId
        );
        log.trace(
            "#markBatchAsPartiallyCompletedAndRecordsAsFailed successIds={}, failureIds={}",
            idToSuccessPayload.keySet(), idToFailureMessage.keySet()
        );

        String batchId = iflowContentBatch.getId();
        Date currentDate = new Date();

        // Success payloads get the same JSON check as in the completed path; payloads that fail
        // the check are stored as failures with the fixed message.
        for (Map.Entry<String, String> idToSuccessEntry : idToSuccessPayload.entrySet()) {
            String recordId = idToSuccessEntry.getKey();
            String documentationText = idToSuccessEntry.getValue();

            if (IflowDocumentationRenderer.parse(documentationText) == null) {
                log.warn("#markBatchAsPartiallyCompletedAndRecordsAsFailed: non-JSON response for recordId={}, marking as failed", recordId);
                iflowDocumentationDao.markAsFailedById(
                    recordId, batchId, "OpenAI returned non-JSON documentation response",
                    currentDate, agentId, organizationId
                );
                continue;
            }
            iflowDocumentationDao.completeById(recordId, batchId, documentationText, model, currentDate, agentId, organizationId);
        }

        // Runs after the success loop, so an id present in both maps receives completeById first
        // and markAsFailedById last.
        for (Map.Entry<String, String> idToFailureEntry : idToFailureMessage.entrySet()) {
            String recordId = idToFailureEntry.getKey();
            String failureMessage = idToFailureEntry.getValue();

            iflowDocumentationDao.markAsFailedById(recordId, batchId, failureMessage, currentDate, agentId, organizationId);
        }

        // The batch is recorded as partially completed, with the batch-level error message, only
        // after all record updates.
        iflowContentBatchPersistenceService.markBatchAsPartiallyCompleted(iflowContentBatch, outputFileId, batchErrorMessage);
    }

    @Override
    public BatchType getSupportedBatchType() {
        log.trace("#getSupportedBatchType");
        return BatchType.DOCUMENTATION;
    }
}
