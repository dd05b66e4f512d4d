package com.garravan.irt.devops.pitocpimigration.report;

import lombok.Data;

/**
 * TODO-DOC PiToCpiMigrationOverviewGenerator.
 */
@Data
public class PiToCpiMigrationOverviewGenerator {
}
