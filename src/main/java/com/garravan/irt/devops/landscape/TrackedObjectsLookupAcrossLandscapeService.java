package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.LookupTrackedObjectsAcrossLandscapeRequest;
import com.garravan.irt.common.facade.TrackedObjectsLookupAcrossLandscapeServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.service.LandscapeSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Finds the counterparts of tracked objects in every system of a landscape: the latest not
 * deleted object of the same type whose name is the same or, when asked, the name the landscape's
 * object name mapping gives for that system.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsLookupAcrossLandscapeService implements TrackedObjectsLookupAcrossLandscapeServiceFacade {

    private final LandscapeSearchService landscapeSearchService;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;

    /**
     * The objects are given by tracked object id (any system of the landscape) or by type and
     * names (the landscape's source system). The result lists the found objects system by system
     * in landscape order, each object once; objects of systems outside the landscape are ignored.
     */
    @Override
    public List<TrackedObject> lookupTrackedObjectsAcrossLandscape(String landscapeId, LookupTrackedObjectsAcrossLandscapeRequest request,
                                                                  String organizationId, boolean applyNameMapping, boolean batchMode) {
        log.debug("#lookupTrackedObjectsAcrossLandscape: landscapeId = {}, request = {}, applyNameMapping = {}", landscapeId, request, applyNameMapping);
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        List<TrackedObject> requestedObjects = getRequestedObjects(landscape, request, organizationId, batchMode);
        if (requestedObjects.isEmpty()) {
            return new ArrayList<>();
        }

        Map<String, TrackedObject> foundObjects = new LinkedHashMap<>();
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            // the names to look for in this system, per object type
            Map<TrackedObjectType, Set<String>> objectTypeToNames = new LinkedHashMap<>();
            for (TrackedObject requestedObject : requestedObjects) {
                LandscapeItem ownLandscapeItem = landscape.getLandscapeItemByAgentId(requestedObject.getAgentId());
                if (ownLandscapeItem == null) {
                    log.debug("Object {} doesn't belong to a system of landscape {}", requestedObject.getName(), landscape.getName());
                    continue;
                }
                objectTypeToNames.computeIfAbsent(requestedObject.getObjectType(), objectType -> new LinkedHashSet<>())
                    .add(getNameInLandscapeItem(requestedObject, ownLandscapeItem, landscapeItem, applyNameMapping, batchMode));
            }
            for (Map.Entry<TrackedObjectType, Set<String>> objectTypeAndNames : objectTypeToNames.entrySet()) {
                trackedObjectDao.searchByCriteria(
                    TrackedObjectSearchCriteria.builder(organizationId)
                        .agentId(landscapeItem.getAgentId())
                        .objectTypes(Collections.singletonList(objectTypeAndNames.getKey()))
                        .objectNames(new ArrayList<>(objectTypeAndNames.getValue()))
                        .useAliveActualVersion()
                        .build(),
                    batchMode
                ).forEach(trackedObject -> foundObjects.putIfAbsent(trackedObject.getId(), trackedObject));
            }
        }
        return new ArrayList<>(foundObjects.values());
    }

    private List<TrackedObject> getRequestedObjects(Landscape landscape, LookupTrackedObjectsAcrossLandscapeRequest request,
                                                    String organizationId, boolean batchMode) {
        if (CollectionUtils.isNotEmpty(request.getTrackedObjectIds())) {
            return trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(organizationId).trackedObjectIds(request.getTrackedObjectIds()).build(),
                batchMode
            );
        }
        if (request.getObjectType() != null && CollectionUtils.isNotEmpty(request.getObjectNames())) {
            return trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(organizationId)
                    .agentId(landscape.getSourceAgentId())
                    .objectTypes(Collections.singletonList(request.getObjectType()))
                    .objectNames(request.getObjectNames())
                    .useAliveActualVersion()
                    .build(),
                batchMode
            );
        }
        return new ArrayList<>();
    }

    /**
     * The object's own name, or with name mapping the name of the mapping entry that the entry of
     * the object's system is linked to (same global correlation id) on the given system; the own
     * name when there is no such entry.
     */
    private String getNameInLandscapeItem(TrackedObject trackedObject, LandscapeItem ownLandscapeItem, LandscapeItem landscapeItem,
                                          boolean applyNameMapping, boolean batchMode) {
        if (!applyNameMapping || ownLandscapeItem.getId().equals(landscapeItem.getId())) {
            return trackedObject.getName();
        }
        TrackedObjectNameMapping nameMapping = trackedObjectNameMappingDao.lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
            trackedObject.getOrganizationId(),
            landscapeItem.getId(),
            trackedObject.getObjectType(),
            trackedObject.getName(),
            ownLandscapeItem.getId(),
            batchMode
        );
        return nameMapping != null ? nameMapping.getObjectName() : trackedObject.getName();
    }
}
