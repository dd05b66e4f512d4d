package com.garravan.irt.dao.migration.v2506;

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
 * In the cloud (run through processOnlyForCloud), stores every shipped migration template that an
 * organization still lacks, so organizations that missed a template migration get the full set.
 */
@Slf4j
@Service
public class SecondaryMigrationTemplatesInitializationForCloud extends DataMigration {

    private static final String PROPERTY_NAME = "secondaryMigrationTemplatesAreInitializedForCloud";

    private final MigrationTemplateDao migrationTemplateDao;

    public SecondaryMigrationTemplatesInitializationForCloud(PlatformTransactionManager platformTransactionManager,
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
        for (DefaultMigrationTemplate defaultMigrationTemplate : DefaultMigrationTemplate.values()) {
            if (defaultMigrationTemplate.addIfMissing(migrationTemplateDao, organizationId, batchMode)) {
                changed++;
            }
        }
        log.info("{}: {} migration templates added", PROPERTY_NAME, changed);
    }
}
