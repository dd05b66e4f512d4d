package com.garravan.irt.common.model.testingtool.messagesending;

/**
 * Content type of the body of a sent message.
 */
public enum RequestBodyContentType {

    XML,
    JSON,
    TEXT;
}
