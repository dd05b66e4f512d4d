package com.garravan.irt.common.model.supporttool;

/**
 * State of the reprocessing of an alert message.
 */
public enum AlertReprocessingState {

    NOT_REPROCESSED,
    REPROCESSING,
    REPROCESSED,
    REPROCESSING_FAILED;
}
