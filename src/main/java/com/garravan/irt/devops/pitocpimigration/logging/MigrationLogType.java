package com.garravan.irt.devops.pitocpimigration.logging;

/**
 * The kind of a migration log message.
 */
public enum MigrationLogType {

    ADVICE,
    ERROR,
    INFO,
    MANUAL_ACTION_REQUIRED,
    WARNING
}
