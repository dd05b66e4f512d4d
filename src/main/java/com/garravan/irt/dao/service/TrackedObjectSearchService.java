/*
 * Reads tracked objects for one organization through a DAO and shapes them for callers. The shapes
 * are single lookups (which throw, return null or return an Optional), parent and child maps built
 * from link records, recursive child trees, latest-revision-per-group lists, ticket counts,
 * payload bytes and CPI IFlow configurations. Most lookups build a TrackedObjectSearchCriteria
 * scoped by organization id, add agent, name, type, group or id filters, and pass it to
 * trackedObjectDao.searchByCriteria. Link-based methods fetch link rows, collect the distinct ids
 * on the far side, load those objects in one call, then regroup them by id. The initialization
 * service then fills payloads, tags, UI data and configuration fields on objects already loaded.
 */
package com.garravan.irt.dao.service;

import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.IflowSuggestionSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObject.TrackedObjectIFlowShortData;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.IflowSuggestionInfo;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.dto.SwcMappingObjectDto;
import com.garravan.irt.dao.dto.TrackedObjectInitializationParameters;
import com.garravan.irt.dao.exception.DaoException;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.ARCHIVE_PROGRAM;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW_CONFIGURATION;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW_DISTRIBUTION_CONFIG;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_MESSAGE_MAPPING;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.EXTERNAL_MESSAGE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.MAPPING;
import static java.lang.String.format;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;

@Primary
@Service
@Slf4j
@RequiredArgsConstructor
public class TrackedObjectSearchService {

    /**
     * Message template for a tracked object whose payload id has no blob entry; the payload id
     * fills the %s placeholder, and getObjectToPayloadMap uses it for both the debug log and the
     * thrown exception.
     */
    private static final String CANNOT_FIND_PAYLOAD = "Cannot find payload with id: %s";

    /**
     * Source of every tracked object and link row read in this class; protected, so subclasses can
     * reach the same collaborators.
     */
    protected final TrackedObjectDao trackedObjectDao;
    /**
     * Read only by getObjectToPayloadMap, which asks for entries together with their payloads so
     * they can be decompressed.
     */
    protected final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Supplies ticket counts as id/count pairs for findCountOfTickets.
     */
    protected final TicketDao ticketDao;
    /**
     * Loads the agent of an object so getObjectByIdWithLinkedObjects can attach it and check its
     * platform.
     */
    protected final AgentDao agentDao;
    /**
     * Fills derived data on objects that have already been loaded: payloads, tags, UI details, SWC
     * names and IFlow configurations.
     */
    protected final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

    /**
     * Overload that passes batchMode false; the lookup, the deletion check and the payload
     * initialization are those of the three-argument form.
     */
    public TrackedObject getByIdWithInitializedPayloadAndThrowExceptionIfNotFoundOrDeleted(String id, String organizationId) {
        return getByIdWithInitializedPayloadAndThrowExceptionIfNotFoundOrDeleted(id, organizationId, false);
    }

    /**
     * Fails fast so that callers get either a live object with its payload initialized or an
     * exception. A missing id and a deleted object each raise DaoException, with different
     * messages, so a log shows which case occurred.
     */
    public TrackedObject getByIdWithInitializedPayloadAndThrowExceptionIfNotFoundOrDeleted(String id, String organizationId, boolean batchMode) {
        log.debug("#getByIdWithInitializedPayloadAndThrowExceptionIfNotFoundOrDeleted: id = {}, organizationId = {}, batchMode = {}", id, organizationId, batchMode);
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(id, organizationId);
        if (trackedObject == null) {
            throw new DaoException(format("Can't find tracked object by id '%s'", id));
        }
        if (trackedObject.isDeleted()) {
            throw new DaoException(format("Tracked object with id '%s' is deleted", id));
        }
        // Payload initialization runs only after both checks pass, so a missing or deleted object
        // never triggers a payload load.
        trackedObjectModelInitializationService.initPayload(trackedObject);
        return trackedObject;
    }

    public List<IflowSuggestionInfo> findIflowsSuggestions(IflowSuggestionSearchCriteria iflowSuggestionSearchCriteria, boolean batchMode) {
        log.debug("#findIflowsSuggestions: iflowSuggestionSearchCriteria={}, batchMode={}", iflowSuggestionSearchCriteria, batchMode);

        // A null or blank name returns an immutable empty list without calling the DAO, so callers
        // must not add to the result in that case.
        if (isBlank(iflowSuggestionSearchCriteria.getName())) {
            return Collections.emptyList();
        }
        return trackedObjectDao.findIflowsSuggestions(iflowSuggestionSearchCriteria, batchMode);
    }

    /**
     * Lists the CPI IFlows of one agent that match the alive-actual-version criteria; no name
     * filter is set, so every IFlow of that agent meeting the criteria is returned.
     */
    public List<TrackedObject> getCpiIFlows(String agentId, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.useAliveActualVersion();
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Searches by name and agent with no object type filter, so objects of different types that
     * share the name can all match.
     */
    public TrackedObject getObjectByNameAndAgentIdAndOrganizationId(String name, String agentId, String organizationId, boolean batchMode) {
        log.debug("#getObjectByNameAndAgentIdAndOrganizationId(String name, String agentId, String organizationId, boolean batchMode): {}, {}, {}, {}", name, agentId, organizationId, batchMode);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(name));
        trackedObjectSearchCriteria.useAliveActualVersion();
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // An empty result throws DaoException; with several matches, the first element in DAO
        // order is returned.
        if (isEmpty(trackedObjects)) {
            throw new DaoException(
                format(
                    "Can't find non-deleted latest tracked object with name '%s' and agentId '%s'",
                    name, agentId
                )
            );
        }
        return trackedObjects.get(0);
    }

    /**
     * Same search as the previous method, narrowed to one object type. Here an empty result yields
     * null instead of an exception, and the DAO overload without batchMode is used.
     */
    public TrackedObject getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(String name, TrackedObjectType objectType, String agentId, String organizationId) {
        log.debug("#getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound: name = {}, objectType = {}, agentId = {}, organizationId = {}", name, objectType, agentId, organizationId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(name));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.useAliveActualVersion();
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        if (isEmpty(trackedObjects)) {
            return null;
        }
        return trackedObjects.get(0);
    }

    /**
     * Walks links upward from one child. Link rows for the child and the requested parent types
     * are fetched first. Parent ids then go into a set, so a parent linked twice is requested
     * once. The DAO finally returns short info for those parents, restricted to latest non-deleted
     * ones.
     */
    public List<TrackedObjectShortInfo> getLatestNotDeletedParentObjectsByChildIdAndObjectTypes(String childId, List<TrackedObjectType> parentObjectTypes, boolean batchMode) {
        List<TrackedObjectToTrackedObjectLink> links = trackedObjectDao.getTrackedObjectLinksByChildIdsAndParentObjectTypes(
            Collections.singletonList(childId), parentObjectTypes, batchMode
        );
        List<String> parentIds = new ArrayList<>(Utils.getValuesSet(links, TrackedObjectToTrackedObjectLink::getParentId));
        return trackedObjectDao.getLatestNotDeletedTrackedObjectShortInfoListByIds(parentIds, batchMode);
    }

    /**
     * Unlike the latest-only variant, no latest-version restriction is requested; deleted parents
     * are removed in memory by isDeleted instead. Example: of linked parents P1 (live) and P2
     * (deleted), only P1 is returned, in an unmodifiable list from toList.
     */
    public List<TrackedObjectShortInfo> getNotDeletedParentObjectsByChildIdAndObjectTypes(String childId, List<TrackedObjectType> parentObjectTypes, boolean batchMode) {
        List<TrackedObjectToTrackedObjectLink> links = trackedObjectDao.getTrackedObjectLinksByChildIdsAndParentObjectTypes(
            Collections.singletonList(childId), parentObjectTypes, batchMode
        );
        List<String> parentIds = new ArrayList<>(Utils.getValuesSet(links, TrackedObjectToTrackedObjectLink::getParentId));
        return trackedObjectDao.getTrackedObjectShortInfoListByIds(parentIds, batchMode).stream()
            .filter(parentObject -> !parentObject.isDeleted())
            .toList();
    }

    /**
     * Downward mirror of the parent lookup: link rows from this parent to children of the given
     * types, then the distinct child ids, then latest non-deleted short info for those ids.
     */
    public List<TrackedObjectShortInfo> getLatestNotDeletedChildObjectsByParentIdAndObjectTypes(String parentId, List<TrackedObjectType> childObjectTypes, boolean batchMode) {
        List<TrackedObjectToTrackedObjectLink> links = trackedObjectDao.getTrackedObjectLinksByParentIdsAndChildObjectTypes(
            Collections.singletonList(parentId), childObjectTypes, batchMode
        );
        List<String> childIds = new ArrayList<>(Utils.getValuesSet(links, TrackedObjectToTrackedObjectLink::getChildId));
        return trackedObjectDao.getLatestNotDeletedTrackedObjectShortInfoListByIds(childIds, batchMode);
    }

    /**
     * Overload that passes batchMode false.
     */
    public Map<String, List<TrackedObjectShortInfo>> getParentIdToChildrenMap(Collection<String> parentIds, List<TrackedObjectType> childObjectTypes) {
        return getParentIdToChildrenMap(parentIds, childObjectTypes, false);
    }

    /**
     * Builds a map from parent id to child short info with two DAO calls, however many parents are
     * passed. A null collection yields an immutable empty map. Parents without links are left out
     * of the result rather than mapped to an empty list.
     */
    public Map<String, List<TrackedObjectShortInfo>> getParentIdToChildrenMap(Collection<String> parentIds, List<TrackedObjectType> childObjectTypes, boolean batchMode) {
        if (parentIds == null) {
            return Collections.emptyMap();
        }
        Map<String, List<TrackedObjectShortInfo>> parentIdToChildrenMap = new HashMap<>();
        List<TrackedObjectToTrackedObjectLink> links = trackedObjectDao.getTrackedObjectLinksByParentIdsAndChildObjectTypes(
            new ArrayList<>(parentIds), childObjectTypes, batchMode
        );
        // Groups child ids by parent id, so each parent can find its own children after the single
        // bulk load below.
        Map<String, List<String>> parentIdToChildIds = Utils.buildMultiValueMapFromList(
            links,
            TrackedObjectToTrackedObjectLink::getParentId, TrackedObjectToTrackedObjectLink::getChildId
        );
        // Loads the union of child ids across all parents at once; the DAO call count therefore
        // does not grow with the number of parents.
        List<TrackedObjectShortInfo> childObjects = trackedObjectDao.getTrackedObjectShortInfoListByIds(
            new ArrayList<>(Utils.getValuesSet(links, TrackedObjectToTrackedObjectLink::getChildId)),
            batchMode
        );
        Map<String, TrackedObjectShortInfo> childObjectsMap = Utils.buildIdToObjectMap(childObjects, TrackedObjectShortInfo::getId);
        // Iterates the caller's ids rather than the link map, so a parent id passed twice is
        // simply written twice with the same list.
        for (String parentId : parentIds) {
            List<String> childIds = parentIdToChildIds.get(parentId);
            if (isEmpty(childIds)) {
                continue;
            }
            List<TrackedObjectShortInfo> childrenForParent = new ArrayList<>();
            for (String childId : childIds) {
                TrackedObjectShortInfo childObject = childObjectsMap.get(childId);
                // A linked child id with no loaded object is skipped. A parent whose children are
                // all skipped still gets an entry holding an empty list. Example: parent P links
                // to C1 and C2, and only C1 is loaded, so P maps to [C1].
                if (childObject == null) {
                    continue;
                }
                childrenForParent.add(childObject);
            }
            parentIdToChildrenMap.put(parentId, childrenForParent);
        }
        return parentIdToChildrenMap;
    }

    /**
     * Same regrouping as getParentIdToChildrenMap, but it returns full TrackedObject children
     * scoped to the organization. The link and search calls use the overloads without batchMode.
     */
    public Map<String, List<TrackedObject>> getParentIdToTrackedObjectsChildrenMap(
        Collection<String> parentIds, List<TrackedObjectType> childObjectTypes, String organizationId
    ) {
        if (parentIds == null) {
            return Collections.emptyMap();
        }
        Map<String, List<TrackedObject>> parentIdToChildrenMap = new HashMap<>();
        List<TrackedObjectToTrackedObjectLink> links = trackedObjectDao.getTrackedObjectLinksByParentIdsAndChildObjectTypes(
            new ArrayList<>(parentIds), childObjectTypes
        );
        Map<String, List<String>> parentIdToChildIds = Utils.buildMultiValueMapFromList(
            links,
            TrackedObjectToTrackedObjectLink::getParentId, TrackedObjectToTrackedObjectLink::getChildId
        );

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(
            new ArrayList<>(Utils.getValuesSet(links, TrackedObjectToTrackedObjectLink::getChildId))
        );
        // Deleted children are filtered out at query time, so a parent linked only to deleted
        // children ends up mapped to an empty list instead of being omitted.
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> childObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        // Lookup by id lets each parent pick its children from the one shared result.
        Map<String, TrackedObject> childObjectsMap = Utils.buildIdToObjectMap(childObjects, TrackedObject::getId);
        for (String parentId : parentIds) {
            List<String> childIds = parentIdToChildIds.get(parentId);
            if (isEmpty(childIds)) {
                continue;
            }
            List<TrackedObject> childrenForParent = new ArrayList<>();
            for (String childId : childIds) {
                TrackedObject childObject = childObjectsMap.get(childId);
                if (childObject == null) {
                    continue;
                }
                childrenForParent.add(childObject);
            }
            parentIdToChildrenMap.put(parentId, childrenForParent);
        }
        return parentIdToChildrenMap;
    }

    /**
     * Upward counterpart of getParentIdToTrackedObjectsChildrenMap. It maps each child id to its
     * non-deleted parent objects of the given types in this organization, all loaded by one
     * search; batchMode is passed to both the link call and the search.
     */
    public Map<String, List<TrackedObject>> getChildIdToTrackedObjectsParentsMap(
        Collection<String> childIds, List<TrackedObjectType> parentObjectTypes, String organizationId, boolean batchMode
    ) {
        if (childIds == null) {
            return Collections.emptyMap();
        }
        Map<String, List<TrackedObject>> childIdToParents = new HashMap<>();
        List<TrackedObjectToTrackedObjectLink> links = trackedObjectDao.getTrackedObjectLinksByChildIdsAndParentObjectTypes(
            new ArrayList<>(childIds), parentObjectTypes, batchMode
        );
        Map<String, List<String>> childIdToParentIds = Utils.buildMultiValueMapFromList(
            links,
            TrackedObjectToTrackedObjectLink::getChildId, TrackedObjectToTrackedObjectLink::getParentId
        );

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(
            new ArrayList<>(Utils.getValuesSet(links, TrackedObjectToTrackedObjectLink::getParentId))
        );
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> parentObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        Map<String, TrackedObject> parentObjectsMap = Utils.buildIdToObjectMap(parentObjects, TrackedObject::getId);
        // Loops over the caller's child ids. A child without links gets no entry, and a parent id
        // with no loaded object is skipped, as in the downward variant.
        for (String childId : childIds) {
            List<String> parentIds = childIdToParentIds.get(childId);
            if (isEmpty(parentIds)) {
                continue;
            }
            List<TrackedObject> parentsForChild = new ArrayList<>();
            for (String parentId : parentIds) {
                TrackedObject parentObject = parentObjectsMap.get(parentId);
                if (parentObject == null) {
                    continue;
                }
                parentsForChild.add(parentObject);
            }
            childIdToParents.put(childId, parentsForChild);
        }
        return childIdToParents;
    }

    /**
     * Overload that passes onlyLatestNotDeleted false, so no latest-version restriction is
     * requested for parents.
     */
    public Map<String, List<TrackedObjectShortInfo>> getChildIdToParentsMap(Collection<String> childIds, List<TrackedObjectType> parentObjectTypes) {
        return getChildIdToParentsMap(childIds, parentObjectTypes, false);
    }

    /**
     * The flag only chooses which DAO loader resolves the parent ids. True requests latest
     * non-deleted short info; false applies no such restriction. The link query and the regrouping
     * are the same in both cases, and these DAO calls use the overloads without batchMode.
     */
    public Map<String, List<TrackedObjectShortInfo>> getChildIdToParentsMap(Collection<String> childIds, List<TrackedObjectType> parentObjectTypes, boolean onlyLatestNotDeleted) {
        if (childIds == null) {
            return Collections.emptyMap();
        }
        Map<String, List<TrackedObjectShortInfo>> childIdToParentsMap = new HashMap<>();
        List<TrackedObjectToTrackedObjectLink> links = trackedObjectDao.getTrackedObjectLinksByChildIdsAndParentObjectTypes(
            new ArrayList<>(childIds), parentObjectTypes
        );
        Map<String, List<String>> childIdToParentIds = Utils.buildMultiValueMapFromList(
            links,
            TrackedObjectToTrackedObjectLink::getChildId, TrackedObjectToTrackedObjectLink::getParentId
        );
        List<TrackedObjectShortInfo> parentObjects;
        if (onlyLatestNotDeleted) {
            parentObjects = trackedObjectDao.getLatestNotDeletedTrackedObjectShortInfoListByIds(
                new ArrayList<>(Utils.getValuesSet(links, TrackedObjectToTrackedObjectLink::getParentId))
            );
        } else {
            parentObjects = trackedObjectDao.getTrackedObjectShortInfoListByIds(
                new ArrayList<>(Utils.getValuesSet(links, TrackedObjectToTrackedObjectLink::getParentId))
            );
        }
        Map<String, TrackedObjectShortInfo> parentObjectsMap = Utils.buildIdToObjectMap(parentObjects, TrackedObjectShortInfo::getId);
        for (String childId : childIds) {
            List<String> parentIds = childIdToParentIds.get(childId);
            if (isEmpty(parentIds)) {
                continue;
            }
            List<TrackedObjectShortInfo> parentsForChild = new ArrayList<>();
            for (String parentId : parentIds) {
                TrackedObjectShortInfo parentObject = parentObjectsMap.get(parentId);
                if (parentObject == null) {
                    continue;
                }
                parentsForChild.add(parentObject);
            }
            childIdToParentsMap.put(childId, parentsForChild);
        }
        return childIdToParentsMap;
    }

    /**
     * Loads one object and, for CPI IFlows only, attaches a short list of the versions in its
     * group. A missing id returns null, and objects of other types are returned exactly as loaded.
     */
    public TrackedObject getObjectWithListOfItsReleasedVersions(String id, String organizationId) {
        log.debug("#getObjectWithListOfItsReleasedVersions(String id, String organizationId): {}, {}", id, organizationId);
        boolean batchMode = false;
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (trackedObject == null) {
            return null;
        }
        if (!CPI_IFLOW.equals(trackedObject.getObjectType())) {
            return trackedObject;
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        // Versions are found through the shared group id, and deleted versions are excluded at
        // query time.
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        List<TrackedObjectIFlowShortData> trackedObjectIFlowShortDataList = new ArrayList<>();
        for (TrackedObject trackedObjectVersion : trackedObjects) {
            // A Draft that already has a next version is skipped. A Draft without a next version,
            // and every other version, stays in the list. Example: Draft (next set), 1.0.0 and
            // Draft (no next) give two entries.
            if ("Draft".equals(trackedObjectVersion.getVersion()) && trackedObjectVersion.getNextVersionId() != null) {
                continue;
            }
            TrackedObjectIFlowShortData trackedObjectIFlowShortData = new TrackedObjectIFlowShortData();
            trackedObjectIFlowShortData.setId(trackedObjectVersion.getId());
            trackedObjectIFlowShortData.setVersion(trackedObjectVersion.getVersion());
            trackedObjectIFlowShortData.setRevision(trackedObjectVersion.getRevision());
            trackedObjectIFlowShortDataList.add(trackedObjectIFlowShortData);
        }
        // Sorted by revision from highest to lowest, so the newest revision comes first in the
        // attached list.
        trackedObjectIFlowShortDataList.sort(Comparator.comparing(TrackedObjectIFlowShortData::getRevision).reversed());
        trackedObject.setTrackedObjectIFlowShortDataList(trackedObjectIFlowShortDataList);

        return trackedObject;
    }

    /**
     * Finds at most one {@link TrackedObject} by given {@link TrackedObjectSearchCriteria}.
     *
     * @param trackedObjectSearchCriteria criteria
     * @param batchMode batch mode
     * @return Optional with {@link TrackedObject}, empty if nothing is found
     * @throws IllegalStateException if more than 1 object found
     */
    public Optional<TrackedObject> findOneByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean batchMode) {
        // The full match list is fetched before its size is checked.
        List<TrackedObject> foundObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (foundObjects.size() > 1) {
            // A size above one raises IllegalStateException, not DaoException, so callers that
            // catch only DaoException do not absorb it.
            throw new IllegalStateException(format("Found %d objects by criteria but only 1 was expected", foundObjects.size()));
        }
        if (foundObjects.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(foundObjects.get(0));
    }

    /**
     * Returns the object with its payload initialized; batchMode is passed to payload
     * initialization but not to the lookup, and no deletion check is made.
     */
    public TrackedObject getByIdAndOrganizationIdWithPayload(String id, String organizationId, boolean batchMode) {
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(id, organizationId);
        trackedObjectModelInitializationService.initPayload(trackedObject, batchMode);
        return trackedObject;
    }

    /**
     * Assembles an object graph for display, and the order of the steps matters. First the object
     * is loaded, or DaoException is thrown after an error log. Parents, children and ticket counts
     * are attached next, then the agent is loaded. Tags, SWC substitution and UI data come last,
     * working on the flattened list of parents, the object and its children, so they see the
     * relatives already attached.
     */
    public TrackedObject getObjectByIdWithLinkedObjects(String objectId, String organizationId, TrackedObjectInitializationParameters initializationParameters, boolean batchMode) {
        log.debug("#getObjectByIdWithLinkedObjects(String objectId, String organizationId, TrackedObjectInitializationParameters initializationParameters, boolean batchMode): {}, {}, {}, {}",
            objectId, organizationId, initializationParameters, batchMode
        );
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(objectId, organizationId, batchMode);
        if (trackedObject == null) {
            log.error(format("Tracked object with id %s wasn't found.", objectId));
            throw new DaoException(format("Tracked object with id %s wasn't found.", objectId));
        }
        // Parents of this single object, reduced to the latest revision per group by
        // getAllParentObjects.
        List<TrackedObject> parentTrackedObjects = getAllParentObjects(Collections.singletonList(objectId), organizationId, batchMode);
        trackedObject.setParentObjects(parentTrackedObjects);
        // Distribution configs, or callers asking for the first level only, get direct children
        // with no recursion. Otherwise the full tree is built, with the object's own id seeding
        // the visited set, so a link leading back to it is not expanded again.
        if (CPI_IFLOW_DISTRIBUTION_CONFIG.equals(trackedObject.getObjectType()) || initializationParameters.isInitOnlyFirstLevelOfChilds()) {
            trackedObject.setChildObjects(getChildObjects1stLevel(trackedObject.getAgentId(), objectId, organizationId, initializationParameters.isInitCountOfTickets(), batchMode));
        } else {
            trackedObject.setChildObjects(getAllChildObjects(objectId, SetUtils.hashSet(trackedObject.getId()), organizationId, initializationParameters.isInitCountOfTickets(), batchMode));
        }
        // When the flag is set, children already received counts inside the child loaders; these
        // two calls cover the parents and the object itself.
        if (initializationParameters.isInitCountOfTickets()) {
            findCountOfTickets(parentTrackedObjects, batchMode);
            findCountOfTickets(Collections.singletonList(trackedObject), batchMode);
        }
        Agent agent = agentDao.getByIdAndOrganizationId(trackedObject.getAgentId(), trackedObject.getOrganizationId(), batchMode);
        trackedObject.setAgent(agent);
        // UI information also needs tags, hence the OR. The flat list joins the parents with the
        // object and every nested child.
        if (initializationParameters.isInitTags() || initializationParameters.isInitUIInformation()) {
            List<TrackedObject> objects = new ArrayList<>(trackedObject.getParentObjects());
            objects.addAll(trackedObject.getAllChildObjectsWithCurrentObjectInFlatList());
            trackedObjectModelInitializationService.initTags(objects, organizationId, batchMode);
        }
        // SWC name substitution applies only to agents on the PRO platform, and only when
        // requested. An empty map skips the step; a missing or unparsable SWC mapping also
        // produces an empty map.
        if (agent.getPlatform() == Platform.PRO && initializationParameters.isInitSwcUsedInTheLink()) {
            Map<String, String> swcIdToSwcNameMap = getSwcIdToSwcNameMapFromDB(trackedObject.getAgentId(), organizationId, batchMode);
            if (!swcIdToSwcNameMap.isEmpty()) {
                trackedObjectModelInitializationService.initSwcUsedInTheLinkedIfItWasSubstitutedWithOriginalSwcOnSynchronization(
                    trackedObject, swcIdToSwcNameMap
                );
            }
        }
        // The flat list is rebuilt here because the tag branch may not have run.
        if (initializationParameters.isInitUIInformation()) {
            List<TrackedObject> objects = new ArrayList<>(trackedObject.getParentObjects());
            objects.addAll(trackedObject.getAllChildObjectsWithCurrentObjectInFlatList());
            trackedObjectModelInitializationService.fillAdditionalInformationForUI(objects, organizationId, batchMode);

            // For shared resources, the source PI object id is read from the deserialized
            // additional data. If that object is not found, only a warning is logged and the field
            // stays unset, so the rest of the graph is still returned.
            if (trackedObject.isSharedResource()) {
                String sourcePiTrackedObjectId = trackedObject.getDeserializedAdditionalData().getSourcePiTrackedObjectId();
                if (isNotEmpty(sourcePiTrackedObjectId)) {
                    TrackedObject sourcePiTrackedObject = trackedObjectDao.getById(sourcePiTrackedObjectId, batchMode);
                    if (sourcePiTrackedObject != null) {
                        trackedObject.setSourcePiTrackedObject(sourcePiTrackedObject.toTrackedObjectShortInfo());
                    } else {
                        log.warn("Can't find sourcePiTrackedObject by id {}", sourcePiTrackedObjectId);
                    }
                }
            }
        }
        return trackedObject;
    }

    /**
     * Sets ticket counts in place with a single DAO call for all ids. Objects with no returned
     * pair keep their previous ticketsCount. Example: for objects A and B, the DAO returns (A, 3),
     * so A gets 3 and B is untouched.
     */
    public void findCountOfTickets(List<TrackedObject> trackedObjects, boolean batchMode) {
        Map<String, TrackedObject> trackedObjectMap = buildIdToObjectMap(trackedObjects, TrackedObject::getId);
        List<PairOfStringAndInteger> countOfTicketsByCttProObjectIds = ticketDao.getCountOfTicketsByTrackedObjectIds(new ArrayList<>(trackedObjectMap.keySet()), batchMode);
        for (PairOfStringAndInteger pair : countOfTicketsByCttProObjectIds) {
            // Each returned id is looked up in the map built from the input list, so a count lands
            // on the object the caller passed in.
            trackedObjectMap.get(pair.getLeft()).setTicketsCount(pair.getRight());
        }
    }

    /**
     * Overload that always loads ticket counts and excludes no types.
     */
    public List<TrackedObject> getAllChildObjects(String parentId, Set<String> objectIds, String organizationId, boolean batchMode) {
        return getAllChildObjects(parentId, objectIds, organizationId, true, Collections.emptyList(), batchMode);
    }

    /**
     * Overload that excludes no types.
     */
    public List<TrackedObject> getAllChildObjects(String parentId, Set<String> objectIds, String organizationId, boolean initCountOfTickets, boolean batchMode) {
        return getAllChildObjects(parentId, objectIds, organizationId, initCountOfTickets, Collections.emptyList(), batchMode);
    }

    /**
     * Recursively builds the child tree below parentId. objectIds holds the ids on the current
     * path from the root and guards against cycles. At each level the linked ids are loaded in one
     * search, only the latest revision per group is kept, ticket counts are set if requested, and
     * then each child is expanded. The result is a new mutable list, empty when there are no
     * links.
     */
    public List<TrackedObject> getAllChildObjects(
        String parentId, Set<String> objectIds, String organizationId, boolean initCountOfTickets,
        List<TrackedObjectType> excludedTrackedObjectTypes, boolean batchMode
    ) {
        List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(parentId, batchMode);
        if (childIds.isEmpty()) {
            return new ArrayList<>();
        }
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(childIds);
        // An empty or null exclusion list leaves the criteria untouched, so no type is filtered
        // out.
        if (isNotEmpty(excludedTrackedObjectTypes)) {
            trackedObjectSearchCriteria.setExcludedTrackedObjectTypes(excludedTrackedObjectTypes);
        }
        List<TrackedObject> childObjectsResult = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Several revisions of the same child can be linked; only the highest revision in each
        // group is kept and expanded.
        List<TrackedObject> childObjects = findLastTrackedObjectInEachGroup(childObjectsResult);
        if (initCountOfTickets) {
            findCountOfTickets(childObjects, batchMode);
        }
        // These two types are treated as leaves, which saves a link query for each such child.
        List<TrackedObjectType> objectTypesThatNeverHaveChilds = Arrays.asList(ARCHIVE_PROGRAM, EXTERNAL_MESSAGE);
        for (TrackedObject child : childObjects) {
            if (objectTypesThatNeverHaveChilds.contains(child.getObjectType())) {
                continue;
            }
            // A child already on the path stays in the result but is not expanded, which stops
            // cycles. Example: A links to B and B links back to A. Starting with {A}, B is
            // expanded with {A, B}, and the A under B is listed without children.
            if (objectIds.contains(child.getId())) {
                continue;
            }
            // Each child gets its own copy of the path set, so siblings do not see each other's
            // ids, and a node reached through two branches is expanded in each branch.
            Set<String> parentIds = new HashSet<>(objectIds);
            parentIds.add(child.getId());
            List<TrackedObject> furtherChildObjects = getAllChildObjects(child.getId(), parentIds, organizationId, initCountOfTickets, excludedTrackedObjectTypes, batchMode);
            if (furtherChildObjects.isEmpty()) {
                log.trace("{} {} doesn't have child objects", child.getObjectType(), child.getName());
            } else {
                log.trace("{} {} has {} child objects", child.getObjectType(), child.getName(), furtherChildObjects.size());
            }
            // Children are attached after the recursive call returns, so each node holds its
            // complete subtree.
            child.setChildObjects(furtherChildObjects);
        }
        return childObjects;
    }

    /**
     * Overload that always loads ticket counts.
     */
    public List<TrackedObject> getChildObjects1stLevel(String agentId, String parentId, String organizationId, boolean batchMode) {
        return getChildObjects1stLevel(agentId, parentId, organizationId, true, batchMode);
    }

    /**
     * Direct children only, limited to the given agent, with no deletion filter; the latest
     * revision in each group is kept. Both return paths give a fresh mutable list, which
     * getMessageMappingsAndPayloads and getIFlowConfigurationTrackedObject filter in place.
     */
    public List<TrackedObject> getChildObjects1stLevel(String agentId, String parentId, String organizationId, boolean initCountOfTickets, boolean batchMode) {
        List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(parentId, batchMode);
        if (childIds.isEmpty()) {
            return new ArrayList<>();
        }
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setTrackedObjectIds(childIds);
        List<TrackedObject> childObjectsResult = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        List<TrackedObject> childObjects = findLastTrackedObjectInEachGroup(childObjectsResult);

        if (initCountOfTickets) {
            findCountOfTickets(childObjects, batchMode);
        }
        return childObjects;
    }

    /**
     * Collects parent ids with one DAO call per input id and merges them in a set, so a parent
     * shared by several inputs is loaded once. It then returns the latest revision in each group.
     * An empty input, or no links at all, gives an empty mutable list.
     */
    public List<TrackedObject> getAllParentObjects(List<String> objectIds, String organizationId, boolean batchMode) {
        Set<String> parentIds = new HashSet<>();
        for (String objectId : objectIds) {
            parentIds.addAll(trackedObjectDao.getAllParentLinksByObjectId(objectId, batchMode));
        }
        if (parentIds.isEmpty()) {
            return new ArrayList<>();
        }
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(parentIds));
        List<TrackedObject> parentTrackedObjectsResult = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        return findLastTrackedObjectInEachGroup(parentTrackedObjectsResult);
    }

    /**
     * Deleted children are removed in memory after the DAO call, and the list returned by toList
     * is unmodifiable.
     */
    public List<TrackedObject> getNotDeletedChildObjectsByIdsAndObjectTypes(List<String> trackedObjectIds, List<TrackedObjectType> childObjectTypes, boolean batchMode) {
        return trackedObjectDao.getChildObjectsByIdsAndObjectTypes(trackedObjectIds, childObjectTypes, batchMode)
            .stream()
            .filter(childObject -> !childObject.isDeleted())
            .toList();
    }

    /**
     * The deletion filter runs before the latest-revision pick, so a deleted newest revision lets
     * an older live one win. Example: revisions 1 (live) and 2 (deleted) give revision 1.
     */
    public List<TrackedObject> getNotDeletedChildObjectsByIdsAndObjectTypesAndKeepLatestObjectsInEachGroup(
        List<String> trackedObjectIds, List<TrackedObjectType> childObjectTypes, boolean batchMode
    ) {
        List<TrackedObject> childObjects = getNotDeletedChildObjectsByIdsAndObjectTypes(trackedObjectIds, childObjectTypes, batchMode);
        return findLastTrackedObjectInEachGroup(childObjects);
    }

    /**
     * Ceiling division with a minimum of one page. A page size of zero, or any count below one
     * page (zero objects included), returns 1. Examples at 10 per page: 25 objects give 25 % 10 =
     * 5, so 2 + 1 = 3 pages; 20 objects give exactly 2.
     */
    public int getCountOfPages(int countOfObjects, int countOfObjectsOnPage) {
        if (countOfObjectsOnPage == 0 || countOfObjects < countOfObjectsOnPage) {
            return 1;
        }
        if (countOfObjects % countOfObjectsOnPage == 0) {
            return countOfObjects / countOfObjectsOnPage;
        } else {
            return countOfObjects / countOfObjectsOnPage + 1;
        }
    }

    /**
     * Groups objects by group id and keeps the one with the highest revision in each group. On a
     * tie, the first one met in the group's list wins, because only a strictly greater revision
     * replaces it. Example: revisions 1, 3, 3, 2 keep the first revision-3 object. An empty input
     * gives an empty list.
     */
    public List<TrackedObject> findLastTrackedObjectInEachGroup(List<TrackedObject> trackedObjectList) {
        Map<String, List<TrackedObject>> groupIdToTrackedObjects = buildMultiValueMapFromList(trackedObjectList, TrackedObject::getGroupId, TrackedObject::getSelf);
        List<TrackedObject> filteredTrackedObjects = new ArrayList<>();
        for (List<TrackedObject> trackedObjectsInTheSameGroup : groupIdToTrackedObjects.values()) {
            TrackedObject lastTrackedObjectInTheGroup = trackedObjectsInTheSameGroup.get(0);
            // Starts from the group's first element, so a group always yields exactly one object,
            // even when all revisions are equal.
            int maxRevision = lastTrackedObjectInTheGroup.getRevision();
            for (TrackedObject trackedObjectInTheGroup : trackedObjectsInTheSameGroup) {
                if (trackedObjectInTheGroup.getRevision() > maxRevision) {
                    lastTrackedObjectInTheGroup = trackedObjectInTheGroup;
                    maxRevision = lastTrackedObjectInTheGroup.getRevision();
                }
            }
            filteredTrackedObjects.add(lastTrackedObjectInTheGroup);
        }
        return filteredTrackedObjects;
    }

    /**
     * Thin wrapper over the DAO search that can also load tags for the found objects, using the
     * organization id held in the criteria.
     */
    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean initTags, boolean batchMode) {
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (initTags) {
            trackedObjectModelInitializationService.initTags(trackedObjects, trackedObjectSearchCriteria.getOrganizationId(), batchMode);
        }
        return trackedObjects;
    }


    /**
     * Non-deleted objects among the given ids, for one agent and the given registry types;
     * batchMode is fixed to false.
     */
    public List<TrackedObject> getTrackedObjectsByIds(String agentId, List<RegistryType> registryTypes, List<String> trackecObjectIds, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setRegistryTypes(registryTypes);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackecObjectIds);
        trackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
    }

    /**
     * Every object in a group, with no deletion filter set. The list is then decorated in place
     * with ticket counts and the canHaveVersionsAcrossLandscapes property.
     */
    public List<TrackedObject> getObjectsByGroupId(String groupId, String organizationId) {
        log.debug("#getObjectsByGroupId(String groupId, String organizationId): {}, {}", groupId, organizationId);
        boolean batchMode = false;
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(groupId));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        findCountOfTickets(trackedObjects, batchMode);
        trackedObjectModelInitializationService.fillCanHaveVersionsAcrossLandscapesProperty(trackedObjects, organizationId, batchMode);
        return trackedObjects;
    }

    /**
     * Returns the DAO result unchanged, with no null or deletion check.
     */
    public TrackedObject getObjectByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        log.debug("#getObjectByIdAndOrganizationId(String id, String organizationId, boolean batchMode): {}, {}, {}", id, organizationId, batchMode);
        return trackedObjectDao.getByIdAndOrganizationId(id, organizationId, batchMode);
    }

    /**
     * Passes true, so a group without an alive actual version throws DaoException instead of
     * returning null.
     */
    public TrackedObject getLastVersionOfObjectByGroupId(String groupId, String organizationId) {
        return getLastVersionOfObjectByGroupId(groupId, organizationId, true);
    }

    /**
     * Passes true, so the lookup throws instead of returning null, and initPayload always receives
     * an object.
     */
    public TrackedObject getLastVersionOfObjectByGroupIdAndInitializePayload(String groupId, String organizationId) {
        TrackedObject trackedObject = getLastVersionOfObjectByGroupId(groupId, organizationId, true);
        trackedObjectModelInitializationService.initPayload(trackedObject);
        return trackedObject;
    }

    /**
     * Throwing, non-batch form of the lookup by name, type and agent.
     */
    public TrackedObject getLastVersionOfObjectByNameTypeAndAgentId(
        String objectName, TrackedObjectType objectType, String agentId, String organizationId
    ) {
        return getLastVersionOfObjectByNameTypeAndAgentId(objectName, objectType, agentId, organizationId, false, false);
    }

    /**
     * Picks one version by name and/or external id; a null argument leaves that filter unset.
     * Without an external version id, the search uses the alive actual version. With one,
     * isLastObjects is false, so that exact older version can match. Results are requested in
     * descending last-change-date order and the first is returned, or null when nothing matches.
     */
    public TrackedObject getPreferredVersionOfObjectByNameOrExternalIdAndExternalVersionId(
        String objectName, TrackedObjectType objectType, String agentId, String externalId, String externalVersionId, String organizationId
    ) {
        TrackedObjectSearchCriteria.TrackedObjectSearchCriteriaBuilder builder = TrackedObjectSearchCriteria.builder(organizationId)
            .objectNames(objectName == null ? null : Collections.singletonList(objectName))
            .objectTypes(Collections.singletonList(objectType))
            .agentId(agentId)
            .externalIds(externalId == null ? null : Collections.singletonList(externalId))
            .externalVersionIds(externalVersionId == null ? null : Collections.singletonList(externalVersionId))
            .isDeleted(false)
            .isLastObjects(StringUtils.isBlank(externalVersionId))
            .trackedObjectFilter(
                TrackedObjectFilter.builder(organizationId)
                    .sortEntities(List.of(new SortEntity("LAST_CHANGE_DATE", SortEntity.SortDirection.DESC)))
                    .build()
            );
        if (StringUtils.isNotBlank(externalVersionId)) {
            builder.isLastObjects(false);
        } else {
            // The alive-actual-version rule applies only when no external version id is given.
            builder.useAliveActualVersion();
        }
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = builder.build();

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        if (trackedObjects.isEmpty()) {
            return null;
        }
        return trackedObjects.get(0);
    }

    /**
     * Expects exactly one match. More than one raises DaoException; none returns null or throws,
     * depending on returnNullIfNotFound.
     */
    public TrackedObject getLastVersionOfObjectByNameTypeAndAgentId(
        String objectName, TrackedObjectType objectType, String agentId, String organizationId, boolean returnNullIfNotFound, boolean batchMode
    ) {
        log.debug(
            "#getLastVersionOfObjectByNameTypeAndAgentId: objectName = {}, objectType = {}, agentId = {}, organizationId = {}, returnNullIfNotFound = {}, batchMode = {}",
            objectName, objectType, agentId, organizationId, returnNullIfNotFound, batchMode
        );
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .objectNames(Collections.singletonList(objectName))
            .objectTypes(Collections.singletonList(objectType))
            .agentId(agentId)
            .useAliveActualVersion()
            .build();
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (trackedObjects.size() > 1) {
            throw new DaoException(
                String.format(
                    "Found more than one last version of non deleted Tracked Object by name = %s, objectType = %s, agentId = %s",
                    objectName,
                    objectType,
                    agentId
                )
            );
        }
        // The zero case is checked after the too-many case, so an ambiguous result always throws,
        // whatever the flag says.
        if (trackedObjects.size() == 0) {
            if (returnNullIfNotFound) {
                return null;
            } else {
                throw new DaoException(String.format("Can't find last version of non deleted Tracked Object by name = %s, objectType = %s, agentId = %s", objectName, objectType, agentId));
            }
        }
        return trackedObjects.get(0);
    }

    /**
     * Same contract as the lookup by name, but it matches on the displayed name.
     */
    public TrackedObject getLastVersionOfObjectByDisplayedNameTypeAndAgentId(
        String displayedName, TrackedObjectType objectType, String agentId, String organizationId, boolean returnNullIfNotFound, boolean batchMode
    ) {
        log.debug(
            "#getLastVersionOfObjectByDisplayedNameTypeAndAgentId: displayedName = {}, objectType = {}, agentId = {}, organizationId = {}, returnNullIfNotFound = {}, batchMode = {}",
            displayedName, objectType, agentId, organizationId, returnNullIfNotFound, batchMode
        );
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .objectDisplayedNames(Collections.singletonList(displayedName))
            .objectTypes(Collections.singletonList(objectType))
            .agentId(agentId)
            .useAliveActualVersion()
            .build();
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (trackedObjects.size() > 1) {
            throw new DaoException(
                String.format(
                    "Found more than one last version of non deleted Tracked Object by name = %s, objectType = %s, agentId = %s",
                    displayedName,
                    objectType,
                    agentId
                )
            );
        }
        if (trackedObjects.size() == 0) {
            if (returnNullIfNotFound) {
                return null;
            } else {
                throw new DaoException(String.format("Can't find last version of non deleted Tracked Object by displayedName = %s, objectType = %s, agentId = %s", displayedName, objectType, agentId));
            }
        }
        return trackedObjects.get(0);
    }

    /**
     * At most one alive actual version per group is expected, and two or more always throw. With
     * no match, the flag chooses between throwing and logging an error before returning null.
     */
    public TrackedObject getLastVersionOfObjectByGroupId(String groupId, String organizationId, boolean throwExceptionIfNotFound) {
        log.debug("#getLastVersionOfObjectByGroupId(String groupId, String organizationId): {}, {}", groupId, organizationId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .groupIds(Collections.singletonList(groupId))
            .useAliveActualVersion()
            .build();
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        if (trackedObjects.size() > 1) {
            throw new DaoException(String.format("Found more than one last version of non deleted Tracked Object by group id %s", groupId));
        }
        if (trackedObjects.size() == 0) {
            if (throwExceptionIfNotFound) {
                throw new DaoException(String.format("Cannot find last version of non deleted Tracked Object by group id %s", groupId));
            } else {
                log.error("Cannot find last version of non deleted Tracked Object by group id {}", groupId);
                return null;
            }
        }
        return trackedObjects.get(0);
    }

    /**
     * Returns payload bytes for the message mappings directly under an IFlow. A null IFlow, or no
     * matching children, yields an empty mutable map. The child load also sets ticket counts,
     * through the overload that passes true.
     */
    public Map<TrackedObject, byte[]> getMessageMappingsAndPayloads(TrackedObject iFlow, boolean doAddIFlowNameToCpiMessageMappingName, boolean batchMode) {
        if (iFlow == null) {
            return new HashMap<>();
        }
        List<TrackedObject> messageMappings = getChildObjects1stLevel(iFlow.getAgentId(), iFlow.getId(), iFlow.getOrganizationId(), batchMode);
        // Keeps MAPPING children whose name ends in .mmap, plus every CPI_MESSAGE_MAPPING, by
        // mutating the list returned above. Example: a.mmap (MAPPING), b.xsd (MAPPING) and c
        // (CPI_MESSAGE_MAPPING) leave a.mmap and c.
        CollectionUtils.filter(
            messageMappings,
            object -> (MAPPING.equals(object.getObjectType()) && object.getName().endsWith(".mmap")) || CPI_MESSAGE_MAPPING.equals(object.getObjectType())
        );
        if (messageMappings.isEmpty()) {
            return new HashMap<>();
        }
        // The name adjustment runs on the same objects that become keys of the returned map.
        if (doAddIFlowNameToCpiMessageMappingName) {
            trackedObjectModelInitializationService.addIFlowNameToCpiMessageMappingName(messageMappings, iFlow.getName());
        }
        return getObjectToPayloadMap(messageMappings, iFlow.getOrganizationId(), batchMode);
    }

    /**
     * Returns the single CPI_IFLOW_CONFIGURATION child of an IFlow. It returns null when there is
     * none or more than one, and in the second case it also logs a warning with the count.
     */
    public TrackedObject getIFlowConfigurationTrackedObject(String organizationId, String agentId, String iFlowId, boolean batchMode) {
        List<TrackedObject> childObjects = getChildObjects1stLevel(agentId, iFlowId, organizationId, batchMode);
        if (CollectionUtils.isEmpty(childObjects)) {
            return null;
        }
        // Filters in place the fresh list returned by getChildObjects1stLevel.
        CollectionUtils.filter(childObjects, childObject -> CPI_IFLOW_CONFIGURATION.equals(childObject.getObjectType()));
        if (CollectionUtils.isEmpty(childObjects)) {
            return null;
        }
        if (CollectionUtils.size(childObjects) > 1) {
            log.warn(
                "Tracked Object with id {} has {} CPI IFlow configurations which is unexpected",
                iFlowId, CollectionUtils.size(childObjects)
            );
            return null;
        }
        return childObjects.get(0);
    }

    /**
     * Overload that takes organization, agent and IFlow ids from the object itself.
     */
    public TrackedObject getIFlowConfigurationTrackedObject(TrackedObject trackedObject, boolean batchMode) {
        return getIFlowConfigurationTrackedObject(
            trackedObject.getOrganizationId(), trackedObject.getAgentId(), trackedObject.getId(), batchMode
        );
    }

    /**
     * Loads every referenced blob in one search and maps each object to its decompressed payload.
     * If any single object's payload id has no blob entry, the whole call aborts with
     * DaoException. A null or empty input returns an empty mutable map.
     */
    public Map<TrackedObject, byte[]> getObjectToPayloadMap(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        if (trackedObjects == null || trackedObjects.isEmpty()) {
            return new HashMap<>();
        }
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(Utils.getValuesList(trackedObjects, TrackedObject::getPayloadId));
        Map<String, BlobStoreEntry> payloadIdToPayload = buildIdToObjectMap(
            blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode),
            BlobStoreEntry::getId
        );
        Map<TrackedObject, byte[]> messageMappingToPayloadMap = new HashMap<>();
        for (TrackedObject messageMapping : trackedObjects) {
            if (!payloadIdToPayload.containsKey(messageMapping.getPayloadId())) {
                log.debug(String.format(CANNOT_FIND_PAYLOAD, messageMapping.getPayloadId()));
                throw new DaoException(String.format(CANNOT_FIND_PAYLOAD, messageMapping.getPayloadId()));
            }
            // containsKey was checked just above, so get here always finds an entry.
            messageMappingToPayloadMap.put(messageMapping, payloadIdToPayload.get(messageMapping.getPayloadId()).getDecompressedPayload());
        }
        return messageMappingToPayloadMap;
    }

    /**
     * Lists the latest CPI IFlows of an agent, optionally narrowed by package and artifact
     * technical names, and attaches their configuration objects. Package names filter the SWC name
     * and artifact names filter the object name. Both lists must be non-null; an empty one applies
     * no filter.
     */
    public List<TrackedObject> getCpiIFlowsWithConfiguration(
        Agent agent, List<String> packageTechnicalNames, List<String> artifactTechnicalNames, boolean deleted, boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        if (!packageTechnicalNames.isEmpty()) {
            trackedObjectSearchCriteria.setSwcNames(packageTechnicalNames);
        }
        if (!artifactTechnicalNames.isEmpty()) {
            trackedObjectSearchCriteria.setObjectNames(artifactTechnicalNames);
        }
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(CPI_IFLOW));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(deleted);
        List<TrackedObject> cpiIFlows = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // Configurations are found in two steps. An external id is derived from each IFlow, then
        // all configurations with those ids are loaded at once. Both maps are then handed to the
        // initialization service together with the IFlows.
        Map<String, String> iflowTrackedObjectIdToIflowConfigurationExternalId = getIFlowTrackedObjectIdToIFlowConfigurationExternalId(cpiIFlows);
        Map<String, TrackedObject> iflowConfigurationsMap = getIFlowConfigurationsMap(iflowTrackedObjectIdToIflowConfigurationExternalId, agent.getId(), agent.getOrganizationId(), batchMode);
        trackedObjectModelInitializationService.initCpiIflowConfiguration(cpiIFlows, iflowTrackedObjectIdToIflowConfigurationExternalId, iflowConfigurationsMap);
        return cpiIFlows;
    }

    /**
     * Attaches configurations to objects chosen by id. This search sets no type, agent or deletion
     * filter, so whatever the ids match is treated as an IFlow.
     */
    public List<TrackedObject> getCpiIFlowsWithConfiguration(Agent agent, List<String> trackedObjectIds, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        List<TrackedObject> cpiIFlows = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        Map<String, String> iflowTrackedObjectIdToIflowConfigurationExternalId = getIFlowTrackedObjectIdToIFlowConfigurationExternalId(cpiIFlows);
        Map<String, TrackedObject> iflowConfigurationsMap = getIFlowConfigurationsMap(iflowTrackedObjectIdToIflowConfigurationExternalId, agent.getId(), agent.getOrganizationId(), batchMode);
        trackedObjectModelInitializationService.initCpiIflowConfiguration(cpiIFlows, iflowTrackedObjectIdToIflowConfigurationExternalId, iflowConfigurationsMap);
        return cpiIFlows;
    }

    /**
     * Loads the alive actual CPI_IFLOW_CONFIGURATION objects of one agent whose external id is
     * among the derived values, keyed by external id. Collectors.toMap throws
     * IllegalStateException if two results share an external id.
     */
    public Map<String, TrackedObject> getIFlowConfigurationsMap(Map<String, String> iflowTrackedObjectIdToIflowConfigurationExternalId, String agentId, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setExternalIds(new ArrayList<>(iflowTrackedObjectIdToIflowConfigurationExternalId.values()));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(CPI_IFLOW_CONFIGURATION));
        trackedObjectSearchCriteria.useAliveActualVersion();
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode).stream().collect(Collectors.toMap(TrackedObject::getExternalId, Function.identity()));
    }

    /**
     * Initializes the payload only if it is not already present, then parses it. A Jackson parse
     * failure becomes a DaoException, which getSwcIdToSwcNameMapFromDB turns into an empty map.
     */
    private SwcMappingObjectDto getSwcMappingFromTrackedObject(TrackedObject swcMappingTrackedObject, boolean batchMode) {
        if (swcMappingTrackedObject.getPayloadEntry() == null) {
            trackedObjectModelInitializationService.initPayload(swcMappingTrackedObject, batchMode);
        }
        try {
            return SwcMappingObjectDto.parseFromPayload(swcMappingTrackedObject.getPayloadEntry().getDecompressedPayload());
        } catch (JacksonException ex){
            throw new DaoException("Can't parse SWC Mapping: ", ex);
        }
    }

    /**
     * Derives each configuration external id by feeding the IFlow name and the
     * CPI_IFLOW_CONFIGURATION type string to HashBuilder, so the value depends only on the IFlow
     * name. Keys are tracked object ids, and a repeated id makes toMap throw
     * IllegalStateException.
     */
    private Map<String, String> getIFlowTrackedObjectIdToIFlowConfigurationExternalId(List<TrackedObject> cpiIFlows) {
        return cpiIFlows.stream()
            .collect(
                Collectors.toMap(
                    TrackedObject::getId,
                    trackedObject -> HashBuilder.init()
                        .append(trackedObject.getName())
                        .append(CPI_IFLOW_CONFIGURATION.toString())
                        .build()
                )
            );
    }

    /**
     * Expects exactly one alive actual SWC_MAPPING object per agent. None throws DaoException;
     * more than one throws IllegalStateException from findOneByCriteria.
     */
    private SwcMappingObjectDto getSwcMappingObjectDtoFromDB(String agentId, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.SWC_MAPPING));
        trackedObjectSearchCriteria.useAliveActualVersion();
        TrackedObject swcMappingTrackedObject = findOneByCriteria(
            trackedObjectSearchCriteria,
            batchMode
        ).orElseThrow(
            () -> new DaoException(format("Can't find SWC Mapping object for agent %s", agentId))
        );
        return getSwcMappingFromTrackedObject(swcMappingTrackedObject, batchMode);
    }

    /**
     * Falls back to an empty map on any DaoException, after logging a warning; this covers a
     * missing mapping and a parse failure. An IllegalStateException caused by duplicate mappings
     * is not caught and propagates to the caller.
     */
    private Map<String, String> getSwcIdToSwcNameMapFromDB(String agentId, String organizationId, boolean batchMode) {
        log.debug("#getSwcIdToSwcNameMapFromDB: agentId = {}, organizationId = {}, batchMode = {}", agentId, organizationId, batchMode);
        try {
            return getSwcMappingObjectDtoFromDB(agentId, organizationId, batchMode).swcIdToSwcNameMap();
        } catch (DaoException ex) {
            log.warn(getMessage(ex));
            return Collections.emptyMap();
        }
    }
}
