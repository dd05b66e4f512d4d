package com.garravan.irt.common.exception;

/**
 * Thrown when objects exceed the number the licence allows.
 */
public class ObjectLicenseException extends LicenseException {

    public ObjectLicenseException(String message) {
        super(message);
    }

    public ObjectLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
