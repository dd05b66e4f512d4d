package com.garravan.irt.devops.pitocpimigration.report;

import lombok.Data;

/**
 * TODO-DOC MigrationReportExcelWriter.
 */
@Data
public class MigrationReportExcelWriter {
}
