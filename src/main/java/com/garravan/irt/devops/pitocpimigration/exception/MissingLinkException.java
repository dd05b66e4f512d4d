package com.garravan.irt.devops.pitocpimigration.exception;

/**
 * Thrown when a PI object the migration needs is not linked with the CPI object it was migrated to.
 */
public class MissingLinkException extends RuntimeException {

    public MissingLinkException(String message) {
        super(message);
    }

    public MissingLinkException(String message, Throwable cause) {
        super(message, cause);
    }
}
