package com.garravan.irt.common.model.enumeration;

import lombok.Getter;

/**
 * Stage of message processing at which a message was captured; the stage number is its position
 * in a bridge scenario (1 = request before the sender mapping ... 4 = response after the result
 * mapping).
 */
@Getter
public enum MessageProcessingStage {

    BEFORE_SENDER_MAPPING(1),
    AFTER_SENDER_MAPPING(2),
    SYNC_SERVICE_RESPONSE(3),
    AFTER_RESULT_MAPPING(4);

    private final int stageNumber;

    MessageProcessingStage(int stageNumber) {
        this.stageNumber = stageNumber;
    }
}
