package com.garravan.irt.common.model.enumeration;

/**
 * State of a recording request.
 */
public enum RecordingStatus {

    STARTED,
    FINISHED;
}
