package com.garravan.irt.devops.pitocpimigration.report;

import com.garravan.irt.common.dto.license.LicenseValidationResult;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.PiObjectShortInfo;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Writes the PI to CPI migration sheet of the migration overview report: one row per pairing of a PI object with
 * the CPI iFlow (or iFlow chain) migrated from it, or with none.
 */
@RequiredArgsConstructor
public class PiToCpiMigrationOverviewGenerator {

    /**
     * The column names of the sheet, in the order of the values of each row.
     */
    static final List<String> COLUMN_NAMES = List.of(
        "#",
        "PI System",
        "PI Object Type",
        "PI Object",
        "PI Tags",
        "PI Test Cases",
        "CPI System",
        "CPI Package",
        "CPI Object Type",
        "CPI IFlow",
        "CPI IFlow Technical Name",
        "In Production",
        "CPI Test Cases",
        "Migration Vendor",
        "Migrated At",
        "Migrated By",
        "Changed At",
        "Changed By"
    );

    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private final MigrationReportExcelWriter reportWriter;

    /**
     * Writes the items in list order, numbered from 1. Without a valid license only the first ten items are
     * written, followed by one row carrying the license error message.
     */
    public void generatePiToCpiMigrationOverview(
        List<MigrationOverviewItem> migrationOverviewItems,
        LicenseValidationResult licenseValidationResult
    ) {
        for (int i = 0; i < migrationOverviewItems.size(); i++) {
            reportWriter.createMigrationOverviewRow(buildRow(migrationOverviewItems.get(i), i + 1));
            if (!licenseValidationResult.valid() && i >= 9) {
                List<String> licenseErrorRow = new ArrayList<>();
                licenseErrorRow.add(null);
                licenseErrorRow.add(licenseValidationResult.errorMessage());
                reportWriter.createMigrationOverviewRow(licenseErrorRow);
                return;
            }
        }
    }

    private List<String> buildRow(MigrationOverviewItem item, int number) {
        PiObjectShortInfo piObject = item.getPiIntegrationObject();
        CpiObjectShortInfo cpiIflow = item.getCpiIflow();
        List<String> values = new ArrayList<>();
        values.add(String.valueOf(number));
        values.add(piObject.getAgentSystemId());
        values.add(piObject.getObjectType() != null ? piObject.getObjectType().getShortTitle() : null);
        values.add(piObject.getName());
        values.add(CollectionUtils.emptyIfNull(item.getPiTags()).stream()
            .map(Tag::getName)
            .filter(Objects::nonNull)
            .collect(Collectors.joining("\r\n")));
        values.add(String.valueOf(item.getPiTestCases()));
        if (cpiIflow != null) {
            values.add(cpiIflow.getAgentSystemId());
            values.add(cpiIflow.getPackageName());
            values.add(cpiIflow.getObjectType() != null ? cpiIflow.getObjectType().getShortTitle() : null);
            values.add(cpiIflow.getDisplayedName());
            values.add(cpiIflow.getName());
            values.add(item.isCpiIflowIsInProduction() ? "Yes" : "No");
            values.add(item.getCpiTestCases() != null ? String.valueOf(item.getCpiTestCases()) : null);
            values.add(item.getMigrationVendor() != null ? item.getMigrationVendor().name() : null);
            values.add(formatDate(item.getMigratedAt()));
            values.add(item.getMigratedBy());
            values.add(formatDate(item.getChangedAt()));
            values.add(item.getChangedBy());
        }
        return values;
    }

    private static String formatDate(Date date) {
        return date != null ? DATE_FORMAT.format(date) : null;
    }
}
