package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

/**
 * Starts the migration processes in the background; each call returns the id of the process to poll.
 */
public interface MigrationProcessApi {

    String check(MigrationCheckRequest migrationCheckRequest);

    String migratePreparedArchive(MigrationRequest migrationRequest);

    String check(OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest);

    String migratePreparedArchive(OperationMappingMigrationRequest operationMappingMigrationRequest);
}
