package com.garravan.irt.dao.migration.v2401;

import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Messages recorded on an integration flow carry the technical name of the flow in their additional
 * data ("iflowTechnicalName"); the messages stored before it was recorded get it from the integration
 * object of their test case or recording request.
 */
@Slf4j
@Service
public class InitializeIflowTechnicalNameForMessages extends DataMigration {

    private static final String PROPERTY_NAME = "initializeIflowTechnicalNameForMessages";

    private final MessageDao messageDao;

    public InitializeIflowTechnicalNameForMessages(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            MessageDao messageDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.messageDao = messageDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        int updated = messageDao.initializeIflowTechnicalNames(organizationId, batchMode);
        log.info("{}: {} messages updated", PROPERTY_NAME, updated);
    }
}
