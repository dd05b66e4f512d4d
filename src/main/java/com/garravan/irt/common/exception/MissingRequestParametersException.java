package com.garravan.irt.common.exception;

/**
 * Thrown when a request lacks parameters it needs.
 */
public class MissingRequestParametersException extends ApplicationException {

    public MissingRequestParametersException(String message) {
        super(message);
    }

    public MissingRequestParametersException(String message, Throwable cause) {
        super(message, cause);
    }
}
