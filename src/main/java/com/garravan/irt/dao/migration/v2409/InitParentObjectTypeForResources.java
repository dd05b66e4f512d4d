package com.garravan.irt.dao.migration.v2409;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.AdditionalDataJson;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Resources of integration flows (mappings, scripts, archives, schemas) get the object type of the
 * object they belong to as their parent object type.
 */
@Slf4j
@Service
public class InitParentObjectTypeForResources extends DataMigration {

    private static final String PROPERTY_NAME = "initParentObjectTypeForResources";

    private final TrackedObjectDao trackedObjectDao;

    public InitParentObjectTypeForResources(PlatformTransactionManager platformTransactionManager,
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
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setObjectTypes(List.of(TrackedObjectType.MAPPING, TrackedObjectType.SCRIPT, TrackedObjectType.ARCHIVE, TrackedObjectType.SCHEMA));
        int updated = 0;
        for (TrackedObject resource : trackedObjectDao.searchByCriteria(criteria, batchMode)) {
            if (AdditionalDataJson.read(resource.getAdditionalData()).hasNonNull("parentObjectType")) {
                continue;
            }
            List<String> parentIds = trackedObjectDao.getAllParentLinksByObjectId(resource.getId(), batchMode);
            TrackedObject parent = parentIds.isEmpty() ? null : trackedObjectDao.getById(parentIds.get(0), batchMode);
            if (parent == null || parent.getObjectType() == null) {
                continue;
            }
            resource.setAdditionalData(AdditionalDataJson.put(resource.getAdditionalData(), "parentObjectType", parent.getObjectType().name()));
            trackedObjectDao.update(resource, batchMode);
            updated++;
        }
        log.info("{}: {} resources updated", PROPERTY_NAME, updated);
    }
}
