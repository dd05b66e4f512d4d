package com.garravan.irt.pro.channeladminservlet.dto;

/**
 * Activation state of a channel in the adapter framework.
 */
public enum ActivationStateType {
    STARTED,
    STOPPED,
    UNKNOWN,
    UNREGISTERED;

    public String value() {
        return name();
    }

    public static ActivationStateType fromValue(String value) {
        return value == null ? null : valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
    }
}
