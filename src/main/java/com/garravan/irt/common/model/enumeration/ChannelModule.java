package com.garravan.irt.common.model.enumeration;

/**
 * Adapter modules the tool can find configured in a communication channel.
 */
public enum ChannelModule {

    IRT_MODULE,
    SAP_LOG_MODULE,
    GARRAVAN_MODULE;
}
