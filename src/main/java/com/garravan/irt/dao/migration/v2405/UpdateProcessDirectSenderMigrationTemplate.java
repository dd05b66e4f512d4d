package com.garravan.irt.dao.migration.v2405;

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
 * Gives the stored default ProcessDirect sender template the XSLT shipped now; templates made by the
 * users are left alone.
 */
@Slf4j
@Service
public class UpdateProcessDirectSenderMigrationTemplate extends DataMigration {

    private static final String PROPERTY_NAME = "processDirectSenderMigrationTemplateIsUpdated";

    private final MigrationTemplateDao migrationTemplateDao;

    public UpdateProcessDirectSenderMigrationTemplate(PlatformTransactionManager platformTransactionManager,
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
        changed += DefaultMigrationTemplate.PROCESS_DIRECT_SENDER.updateDefaultCopies(migrationTemplateDao, organizationId, batchMode);
        log.info("{}: {} migration templates updated", PROPERTY_NAME, changed);
    }
}
