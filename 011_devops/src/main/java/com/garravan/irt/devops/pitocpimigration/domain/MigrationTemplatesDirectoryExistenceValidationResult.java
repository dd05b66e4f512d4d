package com.garravan.irt.devops.pitocpimigration.domain;

import lombok.Data;

/**
 * TODO-DOC MigrationTemplatesDirectoryExistenceValidationResult.
 */
@Data
public class MigrationTemplatesDirectoryExistenceValidationResult {
}
