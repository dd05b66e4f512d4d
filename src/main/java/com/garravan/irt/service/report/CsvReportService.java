package com.garravan.irt.service.report;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * What the CSV reports share: the date format of the time stamps in their file names.
 */
public final class CsvReportService {

    /**
     * Date and time of a report's file name, e.g. 2024-05-31_14-05-09.
     */
    public static final FastDateFormat STANDARD_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd_HH-mm-ss");

    private CsvReportService() {
    }
}
