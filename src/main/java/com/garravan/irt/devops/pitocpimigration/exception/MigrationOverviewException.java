package com.garravan.irt.devops.pitocpimigration.exception;

/**
 * Thrown when the migration overview can't be built (for example without a migration configuration).
 */
public class MigrationOverviewException extends RuntimeException {

    public MigrationOverviewException(String message) {
        super(message);
    }

    public MigrationOverviewException(String message, Throwable cause) {
        super(message, cause);
    }
}
