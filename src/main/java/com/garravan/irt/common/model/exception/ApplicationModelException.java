package com.garravan.irt.common.model.exception;

/**
 * Model exception whose message is meant for the user of the application.
 */
public class ApplicationModelException extends ModelException {

    public ApplicationModelException(String message) {
        super(message);
    }

    public ApplicationModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
