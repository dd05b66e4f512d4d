package com.garravan.irt.common.exception;

/**
 * Thrown when PRO objects must be synchronized before a transport of them can be created.
 */
public class SynchronizationRequiredBeforeProTransportCreationException extends ApplicationException {

    public SynchronizationRequiredBeforeProTransportCreationException(String message) {
        super(message);
    }

    public SynchronizationRequiredBeforeProTransportCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
