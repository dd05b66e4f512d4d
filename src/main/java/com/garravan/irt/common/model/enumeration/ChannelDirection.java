package com.garravan.irt.common.model.enumeration;

/**
 * Direction of a communication channel.
 */
public enum ChannelDirection {

    SENDER,
    RECEIVER;
}
