package com.garravan.irt.common.model.testingtool.messagesending;

/**
 * HTTP method used to send a message.
 */
public enum RequestMethod {

    GET,
    POST,
    PUT,
    PATCH,
    DELETE;
}
