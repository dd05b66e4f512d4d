package com.garravan.irt.devops.pitocpimigration.model.component;

/**
 * The kind of an iFlow step built by the conversion.
 */
public enum CPIComponentType {

    CONTENT_MODIFIER,
    END_EVENT,
    END_MESSAGE_EVENT,
    FILTER,
    GROOVY_SCRIPT,
    MESSAGE_MAPPING,
    IDEMPOTENT_PROCESS_CALL,
    PROCESS_CALL,
    RECEIVER,
    REQUEST_REPLY,
    SENDER,
    SPLITTER,
    START_MESSAGE_EVENT,
    START_TIMER_EVENT,
    XML_MODIFIER,
    XSLT_MAPPING
}
