package com.garravan.irt.common.model.enumeration;

/**
 * What happened to an audited entity.
 */
public enum EventName {

    CREATED,
    CHANGED,
    DELETED;
}
