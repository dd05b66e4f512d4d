package com.garravan.irt.common.model;

/**
 * Kind of a CPI run step property.
 */
public enum PropertyType {

    TRACE_MESSAGE_HEADER,
    TRACE_MESSAGE_EXCHANGE,
    RUN_STEP_PROPERTY
}
