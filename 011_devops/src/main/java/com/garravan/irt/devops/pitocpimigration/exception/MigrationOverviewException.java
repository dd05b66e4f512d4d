package com.garravan.irt.devops.pitocpimigration.exception;

/**
 * TODO-DOC MigrationOverviewException.
 */
public class MigrationOverviewException extends RuntimeException {

    public MigrationOverviewException(String message) {
        super(message);
    }

    public MigrationOverviewException(String message, Throwable cause) {
        super(message, cause);
    }
}
