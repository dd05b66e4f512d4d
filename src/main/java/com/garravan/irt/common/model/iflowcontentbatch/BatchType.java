package com.garravan.irt.common.model.iflowcontentbatch;

/**
 * Kind of iFlow content batch job.
 */
public enum BatchType {

    DOCUMENTATION,
    DOCUMENTATION_EMBEDDING;
}
