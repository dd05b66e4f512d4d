package com.garravan.irt.dao.migration.v2311;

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
 * Adds the default ProcessDirect sender template (SENDER, adapter type ANY), which the pipeline
 * conversion uses for the sender of the iFlows it makes, to each organization that lacks it.
 */
@Slf4j
@Service
public class AddProcessDirectSenderMigrationTemplate extends DataMigration {

    private static final String PROPERTY_NAME = "processDirectSenderMigrationTemplateIsAdded";

    private final MigrationTemplateDao migrationTemplateDao;

    public AddProcessDirectSenderMigrationTemplate(PlatformTransactionManager platformTransactionManager,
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
        if (DefaultMigrationTemplate.PROCESS_DIRECT_SENDER.addIfMissing(migrationTemplateDao, organizationId, batchMode)) {
            changed++;
        }
        log.info("{}: {} migration templates added", PROPERTY_NAME, changed);
    }
}
