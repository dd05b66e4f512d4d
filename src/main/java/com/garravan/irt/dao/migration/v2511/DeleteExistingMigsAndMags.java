package com.garravan.irt.dao.migration.v2511;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Deletes the stored message implementation guidelines (MIGs) and mapping guidelines (MAGs) of the
 * Cloud TPM, so that the next synchronization stores them again with their versions.
 */
@Slf4j
@Service
public class DeleteExistingMigsAndMags extends DataMigration {

    private static final String PROPERTY_NAME = "deleteExistingMigsAndMags";

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectDeletionService trackedObjectDeletionService;

    public DeleteExistingMigsAndMags(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            TrackedObjectDao trackedObjectDao,
            TrackedObjectDeletionService trackedObjectDeletionService) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectDeletionService = trackedObjectDeletionService;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setObjectTypes(List.of(TrackedObjectType.CLOUD_MIG, TrackedObjectType.CLOUD_MAG));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(criteria, batchMode);
        if (!trackedObjects.isEmpty()) {
            trackedObjectDeletionService.deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(trackedObjects, organizationId, batchMode);
        }
        log.info("{}: {} tracked objects deleted", PROPERTY_NAME, trackedObjects.size());
    }
}
