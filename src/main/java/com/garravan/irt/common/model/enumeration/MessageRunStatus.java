package com.garravan.irt.common.model.enumeration;

/**
 * Outcome of sending one message during a test run.
 */
public enum MessageRunStatus {

    SENT,
    SENT_WITH_ERROR;
}
