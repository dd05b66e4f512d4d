package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.enumeration.AdapterType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The migration templates of the organization, with the migration configuration and the adapter types to choose from.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class MigrationTemplatesResponse {

    private List<MigrationTemplate> migrationTemplates;
    private MigrationConfigurationResponse migrationConfiguration;
    private AdapterType[] adapterTypes;
}
