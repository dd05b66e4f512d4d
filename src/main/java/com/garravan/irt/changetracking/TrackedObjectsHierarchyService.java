/*
 * Walks the link graph of tracked objects from a starting object and collects every reachable
 * object whose type is in the needed list. The public entry point may first replace the start
 * object with the latest alive version of its group, then hands over to a private recursive walk.
 * The walk shares one visited-id set and one list of file transports that have only phantom links
 * across all recursion levels. Objects of the container types below are expanded downward through
 * their child links, and every other object is expanded upward through parent links. At each step
 * only the most recently changed object of each group is followed.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsHierarchyServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsHierarchyService implements TrackedObjectsHierarchyServiceFacade {

    /**
     * Container types: the walk descends into children from these, and the upward search excludes
     * them as parents, so an upward walk never climbs into one of them.
     */
    private static final List<TrackedObjectType> OBJECT_TYPES_HIGHER_THAN_LICENSED_OBJECT_TYPES = Arrays.asList(
        TrackedObjectType.PACKAGE,
        TrackedObjectType.PRO_IFLOW,
        TrackedObjectType.SCENARIO,
        TrackedObjectType.CTS_TRANSPORT,
        TrackedObjectType.ID_FILE_TRANSPORT,
        TrackedObjectType.ESR_FILE_TRANSPORT,
        TrackedObjectType.ID_CTS_CHILD_TRANSPORT,
        TrackedObjectType.ESR_CTS_CHILD_TRANSPORT,
        TrackedObjectType.CLOUD_AGREEMENT
    );

    /**
     * Supplies link lookups and criteria searches; every call passes the caller's batchMode flag
     * through unchanged.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Callers must pass a mutable alreadyCheckedObjects set and a mutable phantom-links list,
     * because the walk adds to both. The needed list must not be null because contains is called
     * on it, while a null allowed or not-allowed list simply disables that filter.
     */
    public List<TrackedObject> findTrackedObjectsInHierarchy(TrackedObject trackedObject,
                                                             Set<String> alreadyCheckedObjects,
                                                             List<TrackedObjectType> neededTrackedObjectTypes,
                                                             List<TrackedObjectType> allowedTrackedObjectTypes,
                                                             List<TrackedObjectType> notAllowedTrackedObjectTypes,
                                                             List<TrackedObject> fileTransportTrackedObjectsHavingOnlyPhantomLinks,
                                                             boolean batchMode) {
        // A versioned TPM object is walked exactly as given, even when it is not the actual
        // version; any other object that is not the actual version is swapped for the live one
        // first.
        if (!trackedObject.isActualVersion() && !TrackedObjectType.isVersionedTpmObject(trackedObject.getObjectType())) {
            trackedObject = searchLatestTrackedObject(trackedObject, batchMode);
        }
        return findTrackedObjectsInHierarchy(
            trackedObject,
            alreadyCheckedObjects,
            neededTrackedObjectTypes,
            allowedTrackedObjectTypes,
            notAllowedTrackedObjectTypes,
            fileTransportTrackedObjectsHavingOnlyPhantomLinks,
            batchMode,
            0
        );
    }

    /**
     * Searches by organization, agent and the object's own group id for the alive actual version.
     * If the search returns nothing it throws ApplicationException; if it returns several, the
     * first one the DAO returns is used.
     */
    private TrackedObject searchLatestTrackedObject(TrackedObject trackedObject, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(trackedObject.getAgentId());
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
        trackedObjectSearchCriteria.useAliveActualVersion();
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(trackedObjects)) {
            throw new ApplicationException(String.format("Cannot find latest not-deleted version for object %s (%s)", trackedObject.getName(), trackedObject.getId()));
        }
        return trackedObjects.get(0);
    }

    /**
     * level is used only for trace logging. It is incremented on entry, so the start object logs
     * level 1 and its neighbours log level 2.
     */
    private List<TrackedObject> findTrackedObjectsInHierarchy(TrackedObject trackedObject,
                                                              Set<String> alreadyCheckedObjects,
                                                              List<TrackedObjectType> neededTrackedObjectTypes,
                                                              List<TrackedObjectType> allowedTrackedObjectTypes,
                                                              List<TrackedObjectType> notAllowedTrackedObjectTypes,
                                                              List<TrackedObject> fileTransportTrackedObjectsHavingOnlyPhantomLinks,
                                                              boolean batchMode,
                                                              int level) {
        level++;
        log.trace("findTrackedObjectsInHierarchy: level={}, name={}, type={}, revision={}", level, trackedObject.getName(), trackedObject.getObjectType(), trackedObject.getRevision());
        List<TrackedObject> foundTrackedObjects = new ArrayList<>();
        // The visited check comes before every type test, so cycles and objects reached along
        // several paths are handled once. An object is also marked when a filter below rejects it,
        // so it is never reconsidered through another path.
        if (alreadyCheckedObjects.contains(trackedObject.getId())) {
            return foundTrackedObjects;
        }
        alreadyCheckedObjects.add(trackedObject.getId());
        // A needed object ends its branch and its own links are not followed. Because this check
        // runs before the allowed and not-allowed filters, a needed type is returned even if it is
        // also listed as not allowed.
        if (neededTrackedObjectTypes.contains(trackedObject.getObjectType())) {
            foundTrackedObjects.add(trackedObject);
            return foundTrackedObjects;
        }
        if (allowedTrackedObjectTypes != null && !allowedTrackedObjectTypes.contains(trackedObject.getObjectType())) {
            return foundTrackedObjects;
        }
        if (notAllowedTrackedObjectTypes != null && notAllowedTrackedObjectTypes.contains(trackedObject.getObjectType())) {
            return foundTrackedObjects;
        }
        // Downward branch: fetch the non-deleted children of a container and recurse into the
        // latest version of each child group.
        if (OBJECT_TYPES_HIGHER_THAN_LICENSED_OBJECT_TYPES.contains(trackedObject.getObjectType())) {
            List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), batchMode);
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
            trackedObjectSearchCriteria.setTrackedObjectIds(childIds);
            trackedObjectSearchCriteria.setIsDeleted(false);
            List<TrackedObject> childTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            // A file transport whose links resolve to no non-deleted child but which still carries
            // reference metadata is recorded in the shared list and contributes nothing. Without
            // that metadata it falls through, and the loop below runs over an empty list.
            if (TrackedObjectType.getFileTransportObjectTypes().contains(trackedObject.getObjectType())
                && CollectionUtils.isEmpty(childTrackedObjects)
                && CollectionUtils.isNotEmpty(trackedObject.getDeserializedAdditionalData().getXiReferenceMetadataList())) {
                fileTransportTrackedObjectsHavingOnlyPhantomLinks.add(trackedObject);
                return foundTrackedObjects;
            }
            List<TrackedObject> mostRecentChildTrackedObjects = getMostRecentTrackedObjectsForEachGroup(childTrackedObjects);
            for (TrackedObject childTrackedObject : mostRecentChildTrackedObjects) {
                foundTrackedObjects.addAll(
                    findTrackedObjectsInHierarchy(
                        childTrackedObject,
                        alreadyCheckedObjects,
                        neededTrackedObjectTypes,
                        allowedTrackedObjectTypes,
                        notAllowedTrackedObjectTypes,
                        fileTransportTrackedObjectsHavingOnlyPhantomLinks,
                        batchMode,
                        level
                    )
                );
            }
        } else {
            // Upward branch: gather the ids whose parent links are looked up; which ids these are
            // depends on the object type.
            List<String> trackedObjectIdsForSearchingParents = new ArrayList<>();
            switch (trackedObject.getObjectType()) {
                // For SYSTEM and COMPONENT, the parents of the object itself and of each of its
                // children are searched.
                case SYSTEM:
                case COMPONENT:
                    trackedObjectIdsForSearchingParents.addAll(trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), batchMode));
                    trackedObjectIdsForSearchingParents.add(trackedObject.getId());
                    break;
                // For these four types only the children's parents are searched, not the object's
                // own parents.
                case FUNCTION_MODULE:
                case SERVICE_INTERFACE:
                case EXTERNAL_DEFINITION:
                case IMPORTED_ARCHIVE:
                    trackedObjectIdsForSearchingParents.addAll(trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), batchMode));
                    break;
                // For PARTY, the ids searched are the raw child ids, including those of deleted
                // children, the grandchildren of the latest alive version of each child group, and
                // the party itself.
                case PARTY:
                    List<String> partyChildrenIds = trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), batchMode);
                    trackedObjectIdsForSearchingParents.addAll(partyChildrenIds);
                    TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
                    trackedObjectSearchCriteria.setTrackedObjectIds(partyChildrenIds);
                    trackedObjectSearchCriteria.setIsDeleted(false);
                    List<TrackedObject> partyChildren = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

                    List<TrackedObject> mostRecentPartyChildren = getMostRecentTrackedObjectsForEachGroup(partyChildren);
                    for (TrackedObject partyChild : mostRecentPartyChildren) {
                        trackedObjectIdsForSearchingParents.addAll(trackedObjectDao.getAllChildLinksByObjectId(partyChild.getId(), batchMode));
                    }
                    trackedObjectIdsForSearchingParents.add(trackedObject.getId());
                    break;
                default:
                    trackedObjectIdsForSearchingParents.add(trackedObject.getId());
                    break;
            }
            // Each id's parents are filtered to non-deleted, non-container objects and reduced to
            // one per group before recursion. Duplicate parents reached from different ids are
            // stopped by the visited set.
            for (String trackedObjectId : trackedObjectIdsForSearchingParents) {
                List<String> parentIds = trackedObjectDao.getAllParentLinksByObjectId(trackedObjectId, batchMode);
                TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
                trackedObjectSearchCriteria.setExcludedTrackedObjectTypes(OBJECT_TYPES_HIGHER_THAN_LICENSED_OBJECT_TYPES);
                trackedObjectSearchCriteria.setTrackedObjectIds(parentIds);
                trackedObjectSearchCriteria.setIsDeleted(false);
                List<TrackedObject> parentTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
                List<TrackedObject> mostRecentParentTrackedObjects = getMostRecentTrackedObjectsForEachGroup(parentTrackedObjects);
                for (TrackedObject parentTrackedObject : mostRecentParentTrackedObjects) {
                    foundTrackedObjects.addAll(
                        findTrackedObjectsInHierarchy(
                            parentTrackedObject,
                            alreadyCheckedObjects,
                            neededTrackedObjectTypes,
                            allowedTrackedObjectTypes,
                            notAllowedTrackedObjectTypes,
                            fileTransportTrackedObjectsHavingOnlyPhantomLinks,
                            batchMode,
                            level
                        )
                    );
                }
            }
        }
        return foundTrackedObjects;
    }

    /**
     * Groups the objects by group id and keeps one object per group, the one with the latest last
     * change date. An object with a null date sorts ahead of all dated ones and wins. For example,
     * a group with dates t1 < t2 yields the t2 object, but adding an undated object to that group
     * yields the undated one.
     */
    private List<TrackedObject> getMostRecentTrackedObjectsForEachGroup(List<TrackedObject> trackedObjects) {
        Map<String, List<TrackedObject>> groupIdToTrackedObjects = Utils.buildIdToObjectsMapFromList(trackedObjects, TrackedObject::getGroupId);
        List<TrackedObject> mostRecentTrackedObjects = new ArrayList<>();
        for (Map.Entry<String, List<TrackedObject>> entry : groupIdToTrackedObjects.entrySet()) {
            List<TrackedObject> trackedObjectsInOneGroup = entry.getValue();
            // The sort reorders the grouped lists in place, and the first entry after sorting is
            // the one kept.
            trackedObjectsInOneGroup.sort(Comparator.comparing(
                TrackedObject::getLastChangeDate, Comparator.nullsFirst(Comparator.reverseOrder()))
            );
            mostRecentTrackedObjects.add(trackedObjectsInOneGroup.get(0));
        }
        return mostRecentTrackedObjects;
    }

}
