package com.garravan.irt.common.model.exception;

/**
 * Unchecked base exception of the model layer.
 */
public class ModelException extends RuntimeException {

    public ModelException(String message) {
        super(message);
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
