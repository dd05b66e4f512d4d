package com.garravan.irt.changetracking.sharedresource;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.SharedResourceManagementServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Shared CPI resources (resources used by several iFlows), kept as tracked objects.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SharedResourceManagementService implements SharedResourceManagementServiceFacade {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * Every version of the resource's group gets the PI object id; versions that already carry it
     * are not written again.
     */
    @Override
    @Transactional
    public void updateSourcePiTrackedObjectIdOfSharedResource(String sharedResourceGroupId, String sourcePiTrackedObjectId, String organizationId) {
        log.debug("#updateSourcePiTrackedObjectIdOfSharedResource: groupId = {}, sourcePiTrackedObjectId = {}, organizationId = {}",
            sharedResourceGroupId, sourcePiTrackedObjectId, organizationId);
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(organizationId);
        searchCriteria.setGroupIds(Collections.singletonList(sharedResourceGroupId));
        List<TrackedObject> sharedResourceVersions = trackedObjectDao.searchByCriteria(searchCriteria, false);
        for (TrackedObject sharedResourceVersion : sharedResourceVersions) {
            TrackedObject.AdditionalData additionalData = sharedResourceVersion.getDeserializedAdditionalData();
            if (Objects.equals(additionalData.getSourcePiTrackedObjectId(), sourcePiTrackedObjectId)) {
                continue;
            }
            additionalData.setSourcePiTrackedObjectId(sourcePiTrackedObjectId);
            sharedResourceVersion.serializeAdditionalData();
            trackedObjectDao.update(sharedResourceVersion, false);
        }
    }
}
