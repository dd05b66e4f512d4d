package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

/**
 * The stages of a migration check, in order.
 */
public enum MigrationCheckProcessStage {

    COLLECT_DATA_AND_CONVERT_RESOURCES,
    CONVERT_FROM_PI_OBJECT
}
