package com.garravan.irt.dao.migration.v2404;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.AdditionalDataJson;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.databind.node.JsonNodeFactory;

/**
 * Gives each landscape without an e-mail notification configuration an empty one, so that its
 * defaults apply.
 */
@Slf4j
@Service
public class InitLandscapeEmailNotificationConfig extends DataMigration {

    private static final String PROPERTY_NAME = "initLandscapeEmailNotificationConfig";

    private final LandscapeDao landscapeDao;

    public InitLandscapeEmailNotificationConfig(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            LandscapeDao landscapeDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.landscapeDao = landscapeDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        int updated = 0;
        for (Landscape landscape : landscapeDao.searchByCriteria(new LandscapeSearchCriteria(organizationId), batchMode)) {
            String newAdditionalData = AdditionalDataJson.putIfAbsent(landscape.getAdditionalData(), "emailNotificationConfig",
                JsonNodeFactory.instance.objectNode());
            if (newAdditionalData != null) {
                landscape.setAdditionalData(newAdditionalData);
                landscapeDao.update(landscape, batchMode);
                updated++;
            }
        }
        log.info("{}: {} landscapes updated", PROPERTY_NAME, updated);
    }
}
