package com.garravan.irt.common.model.supporttool;

/**
 * Handling state of an alert.
 */
public enum AlertStatus {

    NEW,
    WAITING,
    HANDLED;
}
