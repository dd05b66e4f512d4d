/*
 * Makes the script collection technical name, which Spring injects from a configuration property,
 * readable through a static getter by code that is not a Spring bean, such as
 * CPIFlowComponentUtils.
 */
package com.garravan.irt.devops.pitocpimigration.config;

import com.garravan.irt.devops.pitocpimigration.constants.MigrationConstants;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MigrationScriptCollectionConfig {

    private static volatile String migrationScriptCollectionTechnicalName;

    public MigrationScriptCollectionConfig(
        @Value(MigrationConstants.MIGRATION_SCRIPT_COLLECTION_PROPERTY)
        String migrationScriptCollectionTechnicalName
    ) {
        MigrationScriptCollectionConfig.migrationScriptCollectionTechnicalName = migrationScriptCollectionTechnicalName;
    }

    public static String getMigrationScriptCollectionTechnicalName() {
        // Until Spring has constructed this bean the static field is still null, so the constant
        // default name is returned instead.
        return migrationScriptCollectionTechnicalName != null ? migrationScriptCollectionTechnicalName : MigrationConstants.MIGRATION_SCRIPT_COLLECTION_NAME;
    }
}
