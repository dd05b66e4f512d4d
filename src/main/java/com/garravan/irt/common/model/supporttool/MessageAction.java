package com.garravan.irt.common.model.supporttool;

/**
 * What is done with the message of a matching alert.
 */
public enum MessageAction {

    NOTHING,
    REPROCESS,
    CANCEL;
}
