package com.garravan.irt.common.exception;

/**
 * Thrown when a transport fails the checks made before its creation.
 */
public class TransportCreationValidationException extends ApplicationException {

    public TransportCreationValidationException(String message) {
        super(message);
    }

    public TransportCreationValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
