package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.PiObjectShortInfo;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.enumeration.MigrationVendor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One PI object of the migration overview with the CPI iFlow migrated from it (if any) and who migrated it when.
 */
@Data
@NoArgsConstructor
public class MigrationOverviewItem {

    private PiObjectShortInfo piIntegrationObject;
    private ProIntegrationObjectData piObjectData;
    private List<Tag> piTags = new ArrayList<>();
    private int piTestCases;
    private CpiObjectShortInfo cpiIflow;
    private boolean cpiIflowIsInProduction;
    private Integer cpiTestCases;
    private String iflowTechnicalNamePrefix;
    private String iflowDisplayedNamePrefix;
    private Date migratedAt;
    private String migratedBy;
    private Date changedAt;
    private String changedBy;
    private MigrationVendor migrationVendor;
}
