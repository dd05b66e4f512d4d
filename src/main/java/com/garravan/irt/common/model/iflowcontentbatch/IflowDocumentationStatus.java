package com.garravan.irt.common.model.iflowcontentbatch;

/**
 * State of the documentation of one iFlow.
 */
public enum IflowDocumentationStatus {

    PENDING,
    IN_BATCH,
    COMPLETED,
    FAILED;
}
