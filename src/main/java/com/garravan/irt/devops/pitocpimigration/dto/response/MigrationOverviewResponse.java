package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.Tag;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The migration overview: one item per PI object, the counts of migrated and not migrated objects and the tags it
 * was filtered by.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class MigrationOverviewResponse {

    private List<MigrationOverviewItem> migrationOverviewItems;
    private int migratedPiObjectsCount;
    private int notMigratedPiObjectsCount;
    private List<Tag> tagsFilter;
}
