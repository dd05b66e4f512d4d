package com.garravan.irt.common.model.enumeration;

/**
 * Where PI/PO messages are taken from.
 */
public enum ProMessagesRetrievingWay {

    AGENT_COMPONENT,
    SAP_LOG_MODULE,
    PI_MESSAGE_LOG;
}
