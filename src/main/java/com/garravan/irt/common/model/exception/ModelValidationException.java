package com.garravan.irt.common.model.exception;

/**
 * Thrown when a model object or a request built from it is not valid.
 */
public class ModelValidationException extends ModelException {

    public ModelValidationException(String message) {
        super(message);
    }

    public ModelValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
