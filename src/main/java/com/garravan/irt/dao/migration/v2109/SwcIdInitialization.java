package com.garravan.irt.dao.migration.v2109;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Tracked objects stored before the combined ids existed get their external id and external version
 * id combined with their software component id, the way the model now sets them.
 */
@Slf4j
@Service
public class SwcIdInitialization extends DataMigration {

    private static final String PROPERTY_NAME = "swcIdInitialization";

    private final TrackedObjectDao trackedObjectDao;

    public SwcIdInitialization(PlatformTransactionManager platformTransactionManager,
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
            if (trackedObject.getSwcId() == null || trackedObject.getExternalIdAndSwcId() != null) {
                continue;
            }
            // The setter recomputes both combined ids.
            trackedObject.setSwcId(trackedObject.getSwcId());
            trackedObjectDao.update(trackedObject, batchMode);
            updated++;
        }
        log.info("{}: {} tracked objects updated", PROPERTY_NAME, updated);
    }
}
