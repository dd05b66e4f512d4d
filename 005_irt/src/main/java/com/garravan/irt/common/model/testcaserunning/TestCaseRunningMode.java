package com.garravan.irt.common.model.testcaserunning;

/**
 * How a test case is run.
 */
public enum TestCaseRunningMode {

    RUN_WITH_NORMAL_DATA,
    RUN_WITH_TEST_DATA;
}
