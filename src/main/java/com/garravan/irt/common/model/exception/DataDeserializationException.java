package com.garravan.irt.common.model.exception;

/**
 * Thrown when a stored model value (JSON in a column) cannot be read back.
 */
public class DataDeserializationException extends ModelException {

    public DataDeserializationException(String message) {
        super(message);
    }

    public DataDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
