package com.garravan.irt.common.model.integrationobjectanalyzer;

/**
 * Severity of an integration object validation result.
 */
public enum Severity {

    INFO,
    WARNING,
    ERROR;
}
