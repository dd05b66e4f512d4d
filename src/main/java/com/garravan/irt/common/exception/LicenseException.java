package com.garravan.irt.common.exception;

/**
 * Thrown when the licence doesn't allow the requested operation.
 */
public class LicenseException extends ApplicationException {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
