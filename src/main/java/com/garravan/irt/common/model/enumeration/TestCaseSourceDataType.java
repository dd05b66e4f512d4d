package com.garravan.irt.common.model.enumeration;

/**
 * Where the data of a new test case comes from.
 */
public enum TestCaseSourceDataType {

    TESTING_RESULTS,
    ALERT,
    PROJECTION;
}
