package com.garravan.integration.directory.dto;

/**
 * The direction of a communication channel.
 */
public enum CommunicationChannelDirection {
    SENDER,
    RECEIVER
}
