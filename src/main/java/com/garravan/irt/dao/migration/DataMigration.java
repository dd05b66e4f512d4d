package com.garravan.irt.dao.migration;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * One data migration run at the start. It runs once per organization: each active organization is
 * processed in its own transaction, and the property named by {@link #getPropertyName()} is then
 * stored as "true" for that organization, so later starts skip it.
 */
@Slf4j
public abstract class DataMigration {

    private static final String CLOUD_DEPLOYMENT_TYPE = "cloud";
    private static final String DONE_VALUE = "true";

    protected final PlatformTransactionManager platformTransactionManager;
    protected final OrganizationDao organizationDao;
    protected final PropertyDao propertyDao;
    protected final String deploymentType;

    protected DataMigration(PlatformTransactionManager platformTransactionManager, OrganizationDao organizationDao,
                            PropertyDao propertyDao, String deploymentType) {
        this.platformTransactionManager = platformTransactionManager;
        this.organizationDao = organizationDao;
        this.propertyDao = propertyDao;
        this.deploymentType = deploymentType;
    }

    /**
     * Name of the per-organization property that records the migration as done.
     */
    protected abstract String getPropertyName();

    /**
     * Migrates the data of one organization; runs inside a transaction.
     */
    protected abstract void processForOrganization(String organizationId, boolean batchMode);

    /**
     * Runs the migration for each active organization where it has not run yet.
     */
    public void process(boolean batchMode) {
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            if (isProcessed(organizationId)) {
                continue;
            }
            TransactionTemplate transactionTemplate = new TransactionTemplate(platformTransactionManager);
            transactionTemplate.executeWithoutResult(status -> {
                log.debug("Running {} for organization {}", getPropertyName(), organizationId);
                processForOrganization(organizationId, batchMode);
                markProcessed(organizationId, batchMode);
            });
        }
    }

    /**
     * Runs {@link #process(boolean)} only when the application is deployed in the cloud.
     */
    public void processOnlyForCloud(boolean batchMode) {
        if (isCloudDeployment()) {
            process(batchMode);
        }
    }

    protected boolean isCloudDeployment() {
        return CLOUD_DEPLOYMENT_TYPE.equalsIgnoreCase(deploymentType);
    }

    protected boolean isProcessed(String organizationId) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, getPropertyName(), false);
        return property != null && DONE_VALUE.equalsIgnoreCase(property.getValue());
    }

    private void markProcessed(String organizationId, boolean batchMode) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, getPropertyName(), batchMode);
        if (property == null) {
            propertyDao.insert(new Property(organizationId, getPropertyName(), DONE_VALUE), batchMode);
        } else {
            property.setValue(DONE_VALUE);
            propertyDao.update(property, batchMode);
        }
    }
}
