package com.garravan.irt.dao.migration.v2409;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.CommonConstants;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Stores the organization setting that skips the synchronization of data types by default, switched
 * on, for organizations that have no value for it yet.
 */
@Slf4j
@Service
public class InitPropertySkipSynchronizationOfDataTypesByDefault extends DataMigration {

    private static final String PROPERTY_NAME = "initPropertySkipSynchronizationOfDataTypesByDefault";

    public InitPropertySkipSynchronizationOfDataTypesByDefault(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, CommonConstants.SKIP_SYNCHRONIZATION_OF_DATA_TYPES_BY_DEFAULT, batchMode);
        if (property == null) {
            propertyDao.insert(new Property(organizationId, CommonConstants.SKIP_SYNCHRONIZATION_OF_DATA_TYPES_BY_DEFAULT, "true"), batchMode);
            log.info("{}: property {} set to true", PROPERTY_NAME, CommonConstants.SKIP_SYNCHRONIZATION_OF_DATA_TYPES_BY_DEFAULT);
        }
    }
}
