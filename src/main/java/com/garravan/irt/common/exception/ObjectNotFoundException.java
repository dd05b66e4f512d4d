package com.garravan.irt.common.exception;

/**
 * Thrown when a requested object doesn't exist.
 */
public class ObjectNotFoundException extends ApplicationException {

    public ObjectNotFoundException(String message) {
        super(message);
    }

    public ObjectNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
