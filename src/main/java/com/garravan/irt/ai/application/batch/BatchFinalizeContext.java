package com.garravan.irt.ai.application.batch;

import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;

import java.nio.file.Path;

/**
 * Everything needed to finalize a completed OpenAI batch: the batch row, its downloaded output
 * file and the model that produced it.
 */
public record BatchFinalizeContext(
    IflowContentBatch iflowContentBatch,
    Path jsonlFilePath,
    String outputFileId,
    String model,
    BatchType batchType,
    String agentId,
    String organizationId
) {
}
