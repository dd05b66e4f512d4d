package com.garravan.irt.pro.channeladminservlet.dto;

/**
 * Processing state of a channel in the adapter framework.
 */
public enum ChannelStateType {
    OK,
    ERROR,
    STOPPED,
    INACTIVE,
    UNKNOWN,
    UNREGISTERED;

    public String value() {
        return name();
    }

    public static ChannelStateType fromValue(String value) {
        return value == null ? null : valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
    }
}
