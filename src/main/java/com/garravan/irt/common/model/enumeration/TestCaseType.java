package com.garravan.irt.common.model.enumeration;

/**
 * Kind of test case.
 */
public enum TestCaseType {

    BASELINE,
    REGRESSION;
}
