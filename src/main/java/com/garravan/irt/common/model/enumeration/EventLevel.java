package com.garravan.irt.common.model.enumeration;

/**
 * Severity of an audit event.
 */
public enum EventLevel {

    INFO,
    WARNING,
    ERROR;
}
