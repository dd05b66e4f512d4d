package com.garravan.irt.testing.polling.model;

/**
 * State of a polling request started by a user.
 */
public enum GlobalPollingRequestStatus {

    RUNNING,
    FINISHED,
    CANCELLED,
    FAILED
}
