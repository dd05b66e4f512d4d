package com.garravan.irt.common.model.enumeration;

/**
 * Category of an audit event.
 */
public enum EventType {

    USER_ACTION,
    SYSTEM_ACTION,
    PI_MODULE_MANAGEMENT;
}
