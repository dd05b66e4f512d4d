package com.garravan.irt.common.exception;

/**
 * Thrown when the licence needed for the operation has expired.
 */
public class LicenseExpiredException extends LicenseException {

    public LicenseExpiredException(String message) {
        super(message);
    }

    public LicenseExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
