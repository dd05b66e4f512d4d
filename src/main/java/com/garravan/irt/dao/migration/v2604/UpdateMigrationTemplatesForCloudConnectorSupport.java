package com.garravan.irt.dao.migration.v2604;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.enumeration.CloudConnectorAvailability;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Migration templates made before the Cloud Connector was supported say nothing about it: they are
 * marked as NOT_AVAILABLE for the Cloud Connector.
 */
@Slf4j
@Service
public class UpdateMigrationTemplatesForCloudConnectorSupport extends DataMigration {

    private static final String PROPERTY_NAME = "updateMigrationTemplatesForCloudConnectorSupport";

    private final MigrationTemplateDao migrationTemplateDao;

    public UpdateMigrationTemplatesForCloudConnectorSupport(PlatformTransactionManager platformTransactionManager,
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
        int updated = 0;
        for (MigrationTemplate migrationTemplate : migrationTemplateDao.selectMigrationTemplates(organizationId)) {
            if (migrationTemplate.getCloudConnectorAvailability() == null) {
                migrationTemplate.setCloudConnectorAvailability(CloudConnectorAvailability.NOT_AVAILABLE);
                migrationTemplateDao.update(migrationTemplate, batchMode);
                updated++;
            }
        }
        log.info("{}: {} migration templates updated", PROPERTY_NAME, updated);
    }
}
