package com.garravan.irt.ai.application.batch.service;

import com.garravan.irt.ai.application.batch.BatchFinalizeContext;
import com.garravan.irt.ai.application.batch.BatchPersistenceService;
import com.garravan.irt.ai.application.batch.BatchProcessingResult;
import com.garravan.irt.ai.application.batch.BatchResponseProcessor;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Reads the downloaded output file of a completed batch with the processor of its batch type and
 * stores the outcome through the persistence service of that type; the file is deleted afterwards.
 */
@Slf4j
@Service
public class IflowContentBatchFinalizer {

    private final Map<BatchType, BatchResponseProcessor> batchResponseProcessors;
    private final Map<BatchType, BatchPersistenceService> batchPersistenceServices;

    public IflowContentBatchFinalizer(
            List<BatchResponseProcessor> batchResponseProcessors,
            List<BatchPersistenceService> batchPersistenceServices
    ) {
        this.batchResponseProcessors = batchResponseProcessors.stream()
                .collect(Collectors.toMap(BatchResponseProcessor::getSupportedBatchType, Function.identity()));
        this.batchPersistenceServices = batchPersistenceServices.stream()
                .collect(Collectors.toMap(BatchPersistenceService::getSupportedBatchType, Function.identity()));
    }

    public void finalizeBatchOutput(BatchFinalizeContext context) {
        log.debug(
                "#finalizeBatchOutput internalBatchId={} batchType={} outputFileId={} agentId={} organizationId={}",
                context.iflowContentBatch().getId(),
                context.batchType(),
                context.outputFileId(),
                context.agentId(),
                context.organizationId()
        );
        try {
            BatchResponseProcessor batchResponseProcessor = batchResponseProcessors.get(context.batchType());
            BatchPersistenceService batchPersistenceService = batchPersistenceServices.get(context.batchType());
            if (batchResponseProcessor == null || batchPersistenceService == null) {
                throw new IllegalStateException("Unsupported batch type: " + context.batchType());
            }

            BatchProcessingResult result = batchResponseProcessor.process(
                    context.jsonlFilePath(),
                    context.model(),
                    context.agentId(),
                    context.organizationId()
            );

            if (result.errorMessage() != null) {
                batchPersistenceService.markBatchAndRecordsAsFailed(
                        context.iflowContentBatch(),
                        "Failed to read batch output: " + result.errorMessage()
                );
            } else if (result.fullSuccess()) {
                batchPersistenceService.markBatchAndRecordsAsCompleted(
                        context.iflowContentBatch(),
                        context.outputFileId(),
                        result.successfulPayloads(),
                        context.model(),
                        context.agentId(),
                        context.organizationId()
                );
            } else if (result.partialSuccess()) {
                batchPersistenceService.markBatchAsPartiallyCompletedAndRecordsAsFailed(
                        context.iflowContentBatch(),
                        context.outputFileId(),
                        result.failedIds().size() + " of "
                                + (result.failedIds().size() + result.successfulPayloads().size())
                                + " batch records failed",
                        result.successfulPayloads(),
                        result.failedIds(),
                        context.model(),
                        context.agentId(),
                        context.organizationId()
                );
            } else {
                // No record succeeded: either every line failed or the output held no usable line.
                String failureMessage = result.failedIds().isEmpty()
                        ? "Batch output contains no results"
                        : "All batch records failed: " + result.failedIds().values().iterator().next();
                batchPersistenceService.markBatchAndRecordsAsFailed(context.iflowContentBatch(), failureMessage);
            }
        } finally {
            deleteOutputFile(context);
        }
    }

    private void deleteOutputFile(BatchFinalizeContext context) {
        if (context.jsonlFilePath() == null) {
            return;
        }
        try {
            Files.deleteIfExists(context.jsonlFilePath());
        } catch (Exception exception) {
            log.warn("#finalizeBatchOutput failed to delete batch output file {}", context.jsonlFilePath(), exception);
        }
    }
}
