package com.garravan.irt.devops.transport;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Initializes the names that the child objects of a transported object (e.g. the party and
 * component of an integrated configuration) have on the target landscape items, from the object
 * name mappings stored for those child objects in the landscape.
 */
@Service
@RequiredArgsConstructor
public class ChildObjectNameMappingInitializationService {

    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;

    /**
     * Landscape item id to the child object's name on it, for the target landscape items (in the
     * projection, when given) that have a stored mapping for the child object.
     */
    public Map<String, String> initChildObjectNameMapping(Landscape landscape,
                                                          TrackedObjectType childObjectType,
                                                          String childSourceObjectName,
                                                          List<String> landscapeItemIdsProjection,
                                                          boolean batchMode) {
        Map<String, String> landscapeItemIdToChildObjectName = new LinkedHashMap<>();
        for (LandscapeItem targetLandscapeItem : landscape.getTargetLandscapeItems()) {
            if (CollectionUtils.isNotEmpty(landscapeItemIdsProjection) && !landscapeItemIdsProjection.contains(targetLandscapeItem.getId())) {
                continue;
            }
            TrackedObjectNameMapping nameMapping = trackedObjectNameMappingDao.lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
                landscape.getOrganizationId(),
                targetLandscapeItem.getId(),
                childObjectType,
                childSourceObjectName,
                landscape.getSourceLandscapeItemId(),
                batchMode
            );
            if (nameMapping != null && nameMapping.getObjectName() != null) {
                landscapeItemIdToChildObjectName.put(targetLandscapeItem.getId(), nameMapping.getObjectName());
            }
        }
        return landscapeItemIdToChildObjectName;
    }
}
