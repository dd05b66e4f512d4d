package com.garravan.irt.devops.pitocpimigration.conversion;

/**
 * TODO-DOC ConversionException.
 */
public class ConversionException extends RuntimeException {

    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
