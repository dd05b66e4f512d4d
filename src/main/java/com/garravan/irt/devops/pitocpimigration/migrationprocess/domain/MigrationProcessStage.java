package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

/**
 * The stages of a migration run, in order.
 */
public enum MigrationProcessStage {

    CONVERT_FROM_PI_OBJECT,
    MIGRATION_POST_PROCESSING,
    POST_SYNCHRONIZATION,
    UPLOAD_IFLOW,
    UPLOAD_PARTNER_DIRECTORY_OBJECTS
}
