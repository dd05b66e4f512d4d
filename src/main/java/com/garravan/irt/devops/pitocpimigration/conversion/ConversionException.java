package com.garravan.irt.devops.pitocpimigration.conversion;

/**
 * Thrown when an ICO can't be converted into the iFlow graph.
 */
public class ConversionException extends RuntimeException {

    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
