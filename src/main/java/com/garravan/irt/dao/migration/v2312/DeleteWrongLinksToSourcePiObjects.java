package com.garravan.irt.dao.migration.v2312;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Removes the link of CPI shared resources to their source PI object (sourcePiTrackedObjectId of the
 * additional data) where it points at no tracked object of the organization, or at one that is not
 * a PI object (Enterprise Services Repository or Integration Directory).
 */
@Slf4j
@Service
public class DeleteWrongLinksToSourcePiObjects extends DataMigration {

    private static final String PROPERTY_NAME = "wrongLinksToSourcePiObjectsAreDeleted";

    private static final Set<RegistryType> PI_REGISTRY_TYPES = Set.of(RegistryType.REPOSITORY, RegistryType.INTEGRATION_DIRECTORY);

    private final TrackedObjectDao trackedObjectDao;

    public DeleteWrongLinksToSourcePiObjects(PlatformTransactionManager platformTransactionManager,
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
        TrackedObjectSearchCriteria sharedResourceCriteria = new TrackedObjectSearchCriteria(organizationId);
        sharedResourceCriteria.setObjectTypes(new ArrayList<>(TrackedObjectType.getCpiSharedResourceTypes()));
        List<TrackedObject> linkedSharedResources = trackedObjectDao.searchByCriteria(sharedResourceCriteria, batchMode).stream()
            .filter(trackedObject -> StringUtils.isNotEmpty(trackedObject.getDeserializedAdditionalData().getSourcePiTrackedObjectId()))
            .toList();
        if (linkedSharedResources.isEmpty()) {
            return;
        }

        List<String> sourceIds = linkedSharedResources.stream()
            .map(trackedObject -> trackedObject.getDeserializedAdditionalData().getSourcePiTrackedObjectId())
            .distinct()
            .collect(Collectors.toList());
        TrackedObjectSearchCriteria sourceCriteria = new TrackedObjectSearchCriteria(organizationId);
        sourceCriteria.setTrackedObjectIds(sourceIds);
        Map<String, TrackedObject> sourceObjects = trackedObjectDao.searchByCriteria(sourceCriteria, batchMode).stream()
            .collect(Collectors.toMap(TrackedObject::getId, Function.identity(), (first, second) -> first));

        int deletedLinks = 0;
        for (TrackedObject sharedResource : linkedSharedResources) {
            String sourceId = sharedResource.getDeserializedAdditionalData().getSourcePiTrackedObjectId();
            TrackedObject source = sourceObjects.get(sourceId);
            if (source != null && PI_REGISTRY_TYPES.contains(source.getRegistryType())) {
                continue;
            }
            log.debug("{}: link of {} to source object {} is removed", PROPERTY_NAME, sharedResource, sourceId);
            sharedResource.getDeserializedAdditionalData().setSourcePiTrackedObjectId(null);
            sharedResource.serializeAdditionalData();
            trackedObjectDao.update(sharedResource, batchMode);
            deletedLinks++;
        }
        log.info("{}: {} wrong links to source PI objects deleted", PROPERTY_NAME, deletedLinks);
    }
}
