package com.garravan.irt.common.model.enumeration;

/**
 * Kind of an infrastructure or iFlow metric.
 */
public enum MetricType {

    IFLOW_LATENCY;
}
