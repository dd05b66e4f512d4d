package com.garravan.irt.ai.application.batch;

import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;

import java.util.Map;

/**
 * Stores the outcome of a batch of one batch type: the batch row and the records it carried.
 */
public interface BatchPersistenceService {

    void markBatchAndRecordsAsFailed(IflowContentBatch iflowContentBatch, String failureMessage);

    void markBatchAndRecordsAsCompleted(
        IflowContentBatch iflowContentBatch,
        String outputFileId,
        Map<String, String> idToSuccessPayload,
        String model,
        String agentId,
        String organizationId
    );

    void markBatchAsPartiallyCompletedAndRecordsAsFailed(
        IflowContentBatch iflowContentBatch,
        String outputFileId,
        String batchErrorMessage,
        Map<String, String> idToSuccessPayload,
        Map<String, String> idToFailureMessage,
        String model,
        String agentId,
        String organizationId
    );

    BatchType getSupportedBatchType();
}
