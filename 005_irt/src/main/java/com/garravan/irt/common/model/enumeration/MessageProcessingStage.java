package com.garravan.irt.common.model.enumeration;

/**
 * Stage of message processing at which a message was captured.
 */
public enum MessageProcessingStage {

    BEFORE_SENDER_MAPPING,
    AFTER_SENDER_MAPPING,
    SYNC_SERVICE_RESPONSE,
    AFTER_RESULT_MAPPING;
}
