package com.garravan.irt.common.model.enumeration;

/**
 * State of a test run.
 */
public enum TestRunStatus {

    UNFINISHED,
    FINISHED,
    FAILED;
}
