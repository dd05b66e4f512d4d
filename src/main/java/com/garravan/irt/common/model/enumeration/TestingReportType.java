package com.garravan.irt.common.model.enumeration;

/**
 * Format of a testing report.
 */
public enum TestingReportType {

    EXCEL_REPORT,
    BUNDLED_CSV_REPORT;
}
