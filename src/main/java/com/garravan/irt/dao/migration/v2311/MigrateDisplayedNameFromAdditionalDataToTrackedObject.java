package com.garravan.irt.dao.migration.v2311;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.AdditionalDataJson;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import org.apache.commons.lang3.StringUtils;
import tools.jackson.databind.node.ObjectNode;

/**
 * Moves the displayed name of the tracked objects from their additional data ("iFlowDisplayedName")
 * to the displayed name column, where it is searched and sorted.
 */
@Slf4j
@Service
public class MigrateDisplayedNameFromAdditionalDataToTrackedObject extends DataMigration {

    private static final String PROPERTY_NAME = "migrateDisplayedNameFromAdditionalDataToTrackedObject";

    private final TrackedObjectDao trackedObjectDao;

    public MigrateDisplayedNameFromAdditionalDataToTrackedObject(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            TrackedObjectDao trackedObjectDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        int updated = 0;
        for (TrackedObject trackedObject : trackedObjectDao.searchByCriteria(new TrackedObjectSearchCriteria(organizationId), batchMode)) {
            if (StringUtils.isNotEmpty(trackedObject.getDisplayedName())) {
                continue;
            }
            ObjectNode additionalData = AdditionalDataJson.read(trackedObject.getAdditionalData());
            String displayedName = additionalData.path("iFlowDisplayedName").asString(null);
            if (StringUtils.isNotEmpty(displayedName)) {
                trackedObject.setDisplayedName(displayedName);
                trackedObjectDao.update(trackedObject, batchMode);
                updated++;
            }
        }
        log.info("{}: {} tracked objects updated", PROPERTY_NAME, updated);
    }
}
