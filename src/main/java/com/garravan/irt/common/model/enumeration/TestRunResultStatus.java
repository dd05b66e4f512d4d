package com.garravan.irt.common.model.enumeration;

/**
 * Result of comparing one message in a test run.
 */
public enum TestRunResultStatus {

    SUCCESS,
    ERROR,
    UNEXPECTED;
}
