package com.garravan.irt.testing.eventmesh.application.exception;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * An Event Mesh call failed or the agent has no usable Event Mesh settings.
 */
public class EventMeshException extends ApplicationException {

    public EventMeshException(String message) {
        super(message);
    }
}
