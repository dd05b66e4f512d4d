package com.garravan.irt.changetracking.report;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Names of the sheets of generated reports.
 */
public final class ReportNameProvider {

    private static final int MAX_SHEET_NAME_LENGTH = 31;

    private ReportNameProvider() {
    }

    /**
     * A valid sheet name (at most 31 characters, no characters Excel forbids) from the message
     * mapping's name without extension, made unique in the workbook with a " (n)" suffix.
     */
    public static String getNameOfNewSheetFromMessageMappingName(XSSFWorkbook workbook, String messageMappingName) {
        String baseName = WorkbookUtil.createSafeSheetName(FilenameUtils.getBaseName(messageMappingName));
        String sheetName = baseName;
        int counter = 2;
        while (workbook.getSheet(sheetName) != null) {
            String suffix = " (" + counter++ + ")";
            sheetName = baseName.substring(0, Math.min(baseName.length(), MAX_SHEET_NAME_LENGTH - suffix.length())) + suffix;
        }
        return sheetName;
    }
}
