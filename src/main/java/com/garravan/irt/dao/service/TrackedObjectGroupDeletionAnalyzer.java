package com.garravan.irt.dao.service;

import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Tells which tracked object groups lose their last tracked object when given objects are deleted.
 */
@Service
@RequiredArgsConstructor
public class TrackedObjectGroupDeletionAnalyzer {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * The group ids, among those given, that keep no tracked object once the given objects are
     * deleted.
     */
    public List<String> findGroupIdsBecomingEmptyAfterDeletion(Set<String> groupIds, List<String> trackedObjectIdsToDelete,
                                                               String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(groupIds)) {
            return new ArrayList<>();
        }
        Set<String> objectIdsToDelete = trackedObjectIdsToDelete == null ? Set.of() : new HashSet<>(trackedObjectIdsToDelete);
        Set<String> groupIdsKeepingObjects = new HashSet<>();
        for (List<String> groupIdAndObjectId : trackedObjectDao.getGroupIdAndIdPairsByGroupIds(new ArrayList<>(groupIds), organizationId, batchMode)) {
            if (!objectIdsToDelete.contains(groupIdAndObjectId.get(1))) {
                groupIdsKeepingObjects.add(groupIdAndObjectId.get(0));
            }
        }
        List<String> groupIdsBecomingEmpty = new ArrayList<>(groupIds);
        groupIdsBecomingEmpty.removeAll(groupIdsKeepingObjects);
        return groupIdsBecomingEmpty;
    }
}
