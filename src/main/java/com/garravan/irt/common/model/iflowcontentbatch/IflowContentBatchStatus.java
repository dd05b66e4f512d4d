package com.garravan.irt.common.model.iflowcontentbatch;

/**
 * State of an iFlow content batch.
 */
public enum IflowContentBatchStatus {

    IN_PROGRESS,
    COMPLETED,
    PARTIAL_COMPLETED,
    FAILED,
    CANCELLED;
}
