package com.garravan.irt.common.model.exception;

/**
 * Thrown when a model value cannot be written as JSON (or another stored form).
 */
public class DataSerializationException extends ModelException {

    public DataSerializationException(String message) {
        super(message);
    }

    public DataSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
