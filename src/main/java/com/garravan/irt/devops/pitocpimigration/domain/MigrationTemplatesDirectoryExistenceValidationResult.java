package com.garravan.irt.devops.pitocpimigration.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether the directory of the migration templates (XSLTs) used by a migration exists, with the message for the
 * user when it doesn't.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MigrationTemplatesDirectoryExistenceValidationResult {

    private boolean directoryExists;
    private String directoryPath;
    private String message;
}
