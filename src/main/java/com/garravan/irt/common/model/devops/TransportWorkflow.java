package com.garravan.irt.common.model.devops;

/**
 * Which version of an object a landscape transports: always the latest one, or the version locked
 * by the ticket.
 */
public enum TransportWorkflow {

    LATEST_VERSION,
    LOCKED_VERSION
}
