package com.garravan.irt.devops.pitocpimigration.logging;

import lombok.extern.slf4j.Slf4j;

/**
 * Adds messages to the migration log of the current migration and mirrors them in the application log.
 */
@Slf4j
public final class MigrationLogger {

    private MigrationLogger() {
    }

    public static void addMessage(MigrationLogData migrationLogData, MigrationLogType type, MigrationLogStage stage,
                                  String message, String objectName) {
        log.debug("[{}] [{}] {} ({})", type, stage, message, objectName);
        if (migrationLogData != null) {
            migrationLogData.getMessages().add(new MigrationLogMessage(type, stage, message, objectName));
        }
    }
}
