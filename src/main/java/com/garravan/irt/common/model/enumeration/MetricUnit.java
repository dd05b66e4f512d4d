package com.garravan.irt.common.model.enumeration;

/**
 * Unit of a metric value.
 */
public enum MetricUnit {

    MILLISECONDS;
}
