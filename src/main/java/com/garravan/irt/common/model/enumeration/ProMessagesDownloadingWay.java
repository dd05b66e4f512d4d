package com.garravan.irt.common.model.enumeration;

/**
 * How PI/PO message payloads are downloaded.
 */
public enum ProMessagesDownloadingWay {

    WEB_SERVICE,
    DATABASE;
}
