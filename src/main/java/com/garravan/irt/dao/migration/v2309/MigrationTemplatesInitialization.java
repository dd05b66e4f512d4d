package com.garravan.irt.dao.migration.v2309;

import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.dao.migration.DefaultMigrationTemplate;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Stores the migration templates of the first template release (SOAP sender and receiver, REST sender,
 * JMS sender and receiver) as default templates of each organization that lacks them.
 */
@Slf4j
@Service
public class MigrationTemplatesInitialization extends DataMigration {

    private static final String PROPERTY_NAME = "migrationTemplatesAreInitialized";

    private final MigrationTemplateDao migrationTemplateDao;

    public MigrationTemplatesInitialization(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            MigrationTemplateDao migrationTemplateDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.migrationTemplateDao = migrationTemplateDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        int changed = 0;
        for (DefaultMigrationTemplate defaultMigrationTemplate : DefaultMigrationTemplate.INITIAL_TEMPLATES) {
            if (defaultMigrationTemplate.addIfMissing(migrationTemplateDao, organizationId, batchMode)) {
                changed++;
            }
        }
        log.info("{}: {} migration templates added", PROPERTY_NAME, changed);
    }
}
