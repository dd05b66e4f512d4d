package com.garravan.irt.devops.pitocpimigration.dto.response;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The overview of the B2B migration: one item per migrated or not yet migrated operation mapping.
 */
@Data
@NoArgsConstructor
public class B2BMigrationOverviewResponse {

    private List<B2BMigrationOverviewItem> b2bMigrationOverviewItems = new ArrayList<>();
    private int migratedOperationMappingsCount;
    private int notMigratedOperationMappingsCount;
}
