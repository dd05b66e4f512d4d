package com.garravan.irt.common.model.supporttool;

/**
 * Whether the message of an alert can be sent again (reprocessed) from the tool.
 */
public enum AlertReprocessingState {

    CAN_BE_SENT_AGAIN,
    CANNOT_BE_SENT_AGAIN;
}
