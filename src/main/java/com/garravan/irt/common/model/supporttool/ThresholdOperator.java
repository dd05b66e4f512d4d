package com.garravan.irt.common.model.supporttool;

/**
 * Comparison of a metric value with its threshold.
 */
public enum ThresholdOperator {

    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    EQUAL;
}
