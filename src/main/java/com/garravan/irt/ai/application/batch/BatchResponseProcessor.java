package com.garravan.irt.ai.application.batch;

import com.garravan.irt.common.model.iflowcontentbatch.BatchType;

import java.nio.file.Path;

/**
 * Reads the JSON Lines output file of one batch type into per-record results.
 */
public interface BatchResponseProcessor {

    BatchProcessingResult process(Path jsonlFilePath, String model, String agentId, String organizationId);

    BatchType getSupportedBatchType();
}
