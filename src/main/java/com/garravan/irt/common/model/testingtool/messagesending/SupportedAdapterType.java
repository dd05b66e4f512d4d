package com.garravan.irt.common.model.testingtool.messagesending;

/**
 * Adapter types through which a message can be sent.
 */
public enum SupportedAdapterType {

    HTTP,
    SOAP,
    IDOC,
    ODATA;
}
