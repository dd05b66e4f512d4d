package com.garravan.irt.dao.migration.v2306;

import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Rename migration profile type.
 */
@Slf4j
@Service
public class RenameMigrationProfileType extends DataMigration {

    private static final String PROPERTY_NAME = "renameMigrationProfileType";

    public RenameMigrationProfileType(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    /**
     * The data change of this migration is not written yet: it is skipped without being recorded
     * as done, so that it runs once it is written.
     */
    @Override
    public void process(boolean batchMode) {
        log.warn("Data migration {} is not implemented yet and was skipped", getPropertyName());
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        throw new UnsupportedOperationException(getPropertyName() + " is not implemented yet");
    }
}
