package com.garravan.irt.dao.migration.v2410;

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
 * Adds the default JDBC sender template to each organization that lacks it.
 */
@Slf4j
@Service
public class CreateJDBCSenderMigrationTemplate extends DataMigration {

    private static final String PROPERTY_NAME = "jdbcSenderMigrationTemplateIsCreated";

    private final MigrationTemplateDao migrationTemplateDao;

    public CreateJDBCSenderMigrationTemplate(PlatformTransactionManager platformTransactionManager,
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
        if (DefaultMigrationTemplate.JDBC_SENDER.addIfMissing(migrationTemplateDao, organizationId, batchMode)) {
            changed++;
        }
        log.info("{}: {} migration templates added", PROPERTY_NAME, changed);
    }
}
