package com.garravan.irt.devops.pitocpimigration.report;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationOverviewReportColumn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The Excel workbook of the migration reports: the "PI Landscape" sheet (one row per PI object, receiver and
 * operation mapping) and, for the migration overview report, the "PI to CPI Migration" sheet. One writer builds
 * one report; writeReport ends it.
 */
public class MigrationReportExcelWriter {

    static final String PI_LANDSCAPE_SHEET_NAME = "PI Landscape";
    static final String MIGRATION_OVERVIEW_SHEET_NAME = "PI to CPI Migration";

    /**
     * The columns of the PI landscape sheet in their order; MIGRATED only where the report shows migrations.
     */
    private static final List<MigrationOverviewReportColumn> PI_LANDSCAPE_COLUMNS = List.of(
        MigrationOverviewReportColumn.SAP_SYSTEM,
        MigrationOverviewReportColumn.TYPE,
        MigrationOverviewReportColumn.NUMBER,
        MigrationOverviewReportColumn.PI_OBJECT,
        MigrationOverviewReportColumn.SCENARIO_TYPE,
        MigrationOverviewReportColumn.PI_TEST_CASES,
        MigrationOverviewReportColumn.MIGRATED,
        MigrationOverviewReportColumn.SENDER_PARTY,
        MigrationOverviewReportColumn.SENDER_SYSTEM,
        MigrationOverviewReportColumn.SENDER_CHANNEL,
        MigrationOverviewReportColumn.SENDER_TYPE,
        MigrationOverviewReportColumn.SENDER_MESSAGE_PROTOCOL,
        MigrationOverviewReportColumn.SENDER_TRANSPORT_PROTOCOL,
        MigrationOverviewReportColumn.SENDER_STATUS,
        MigrationOverviewReportColumn.SENDER_ERROR,
        MigrationOverviewReportColumn.SENDER_MODULES,
        MigrationOverviewReportColumn.SENDER_ADAPTER_CONFIGURATION,
        MigrationOverviewReportColumn.SENDER_TAGS,
        MigrationOverviewReportColumn.SENDER_BPM,
        MigrationOverviewReportColumn.RECEIVER_PARTY,
        MigrationOverviewReportColumn.RECEIVER_SYSTEM,
        MigrationOverviewReportColumn.RECEIVER_CHANNEL,
        MigrationOverviewReportColumn.RECEIVER_TYPE,
        MigrationOverviewReportColumn.RECEIVER_MESSAGE_PROTOCOL,
        MigrationOverviewReportColumn.RECEIVER_TRANSPORT_PROTOCOL,
        MigrationOverviewReportColumn.RECEIVER_STATUS,
        MigrationOverviewReportColumn.RECEIVER_ERROR,
        MigrationOverviewReportColumn.RECEIVER_MODULES,
        MigrationOverviewReportColumn.RECEIVER_ADAPTER_CONFIGURATION,
        MigrationOverviewReportColumn.RECEIVER_TAGS,
        MigrationOverviewReportColumn.RECEIVER_BPM,
        MigrationOverviewReportColumn.OPERATION_MAPPING_NAME,
        MigrationOverviewReportColumn.OPERATION_MAPPING_CONTENT,
        MigrationOverviewReportColumn.FUNCTION_LIBRARIES,
        MigrationOverviewReportColumn.IMPORTED_ARCHIVES,
        MigrationOverviewReportColumn.MAPPING_CHALLENGES,
        MigrationOverviewReportColumn.SUCCESSFUL,
        MigrationOverviewReportColumn.SYSTEM_ERROR,
        MigrationOverviewReportColumn.WAITING,
        MigrationOverviewReportColumn.TO_BE_DELIVERED,
        MigrationOverviewReportColumn.DELIVERING,
        MigrationOverviewReportColumn.HOLDING,
        MigrationOverviewReportColumn.COPIED,
        MigrationOverviewReportColumn.CANCELED_WITH_ERRORS,
        MigrationOverviewReportColumn.EXCEL_REPORT_GENERATION_ERROR
    );

    private final XSSFWorkbook workbook = new XSSFWorkbook();
    private final CellStyle headerStyle;
    private final CellStyle textStyle;
    private final List<MigrationOverviewReportColumn> piLandscapeColumns;
    private final Sheet piLandscapeSheet;
    private final Sheet migrationOverviewSheet;

    /**
     * Rows written to the PI landscape sheet so far, without the header.
     */
    @Getter
    private int overviewRowCounter;

    private int migrationOverviewRowCounter;

    /**
     * @param withMigrationOverview true for the migration overview report: the landscape sheet gets the MIGRATED
     *                              column and the workbook the PI to CPI migration sheet
     */
    public MigrationReportExcelWriter(boolean withMigrationOverview) {
        headerStyle = workbook.createCellStyle();
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerStyle.setFont(headerFont);
        textStyle = workbook.createCellStyle();
        textStyle.setWrapText(true);

        piLandscapeColumns = new ArrayList<>(PI_LANDSCAPE_COLUMNS);
        if (!withMigrationOverview) {
            piLandscapeColumns.remove(MigrationOverviewReportColumn.MIGRATED);
        }
        piLandscapeSheet = workbook.createSheet(PI_LANDSCAPE_SHEET_NAME);
        createHeaderRow(piLandscapeSheet, piLandscapeColumns.stream().map(MigrationOverviewReportColumn::getColumnName).toList());

        if (withMigrationOverview) {
            migrationOverviewSheet = workbook.createSheet(MIGRATION_OVERVIEW_SHEET_NAME);
            createHeaderRow(migrationOverviewSheet, PiToCpiMigrationOverviewGenerator.COLUMN_NAMES);
        } else {
            migrationOverviewSheet = null;
        }
    }

    /**
     * Appends one row to the PI landscape sheet; columns without a value stay empty.
     */
    public void createOverviewRow(Map<MigrationOverviewReportColumn, String> overviewValues) {
        overviewRowCounter++;
        Row row = piLandscapeSheet.createRow(overviewRowCounter);
        for (int i = 0; i < piLandscapeColumns.size(); i++) {
            setCellValue(row, i, overviewValues.get(piLandscapeColumns.get(i)));
        }
    }

    /**
     * Appends one row to the PI to CPI migration sheet, the values in the order of the sheet's columns.
     */
    public void createMigrationOverviewRow(List<String> values) {
        if (migrationOverviewSheet == null) {
            throw new ApplicationException("This report has no PI to CPI migration sheet");
        }
        migrationOverviewRowCounter++;
        Row row = migrationOverviewSheet.createRow(migrationOverviewRowCounter);
        for (int i = 0; i < values.size(); i++) {
            setCellValue(row, i, values.get(i));
        }
    }

    /**
     * The bytes of the .xlsx file; the writer is closed afterwards.
     */
    public byte[] writeReport() {
        try (XSSFWorkbook closedWorkbook = workbook; ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            closedWorkbook.write(outputStream);
            return outputStream.toByteArray();
        } catch (IOException ex) {
            throw new ApplicationException("Can't write the migration report: " + ex.getMessage(), ex);
        }
    }

    private void createHeaderRow(Sheet sheet, List<String> columnNames) {
        Row header = sheet.createRow(0);
        for (int i = 0; i < columnNames.size(); i++) {
            header.createCell(i).setCellValue(columnNames.get(i));
            header.getCell(i).setCellStyle(headerStyle);
            sheet.setColumnWidth(i, 20 * 256);
        }
        sheet.createFreezePane(0, 1);
        sheet.setAutoFilter(new CellRangeAddress(0, 0, 0, columnNames.size() - 1));
    }

    private void setCellValue(Row row, int column, String value) {
        if (value == null) {
            return;
        }
        // a cell holds at most 32767 characters (long stack traces are cut)
        String cellValue = StringUtils.abbreviate(value, SpreadsheetVersion.EXCEL2007.getMaxTextLength());
        row.createCell(column).setCellValue(cellValue);
        row.getCell(column).setCellStyle(textStyle);
    }
}
