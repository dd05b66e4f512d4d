/*
 * Declares the MyBatis mapper for tracked objects. MyBatis builds the implementation at runtime
 * and binds each method to the mapped statement with the same name, so what each query reads or
 * writes is set in the mapping, not in Java. The methods cover organization-scoped reads and
 * counts, the parent-child link rows between tracked objects, version-pointer and deletion
 * updates, unique-key rows and iflow suggestions. Write methods return the affected row count.
 * Under a batch executor session, writes are queued until flush() runs, so a caller that needs
 * their effects or counts must flush first.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.dto.criteria.IflowSuggestionSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObjectUniqueKey;
import com.garravan.irt.common.model.ctt.TrackedObjectDuplicate;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.IflowSuggestionInfo;
import com.garravan.irt.common.model.projection.TrackedObjectProjectionWithAllForeignKeys;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TrackedObjectsMapper {

    int countOfAllActiveVersionsByRegistryType(String organizationId,
                                               RegistryType registryType);

    int countOfAllActiveDifferentObjectsByRegistryType(String organizationId,
                                                       RegistryType registryType);

    /**
     * A single-object result makes MyBatis return null when no row matches and throw
     * TooManyResultsException when more than one does.
     */
    TrackedObject getById(String id);

    /**
     * Same lookup as getById, with the row also required to belong to the given organization.
     */
    TrackedObject getByIdAndOrganizationId(String id, String organizationId);

    List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria);

    /**
     * getObjectsOnPage and getCountOfObjects take the same criteria type, so one criteria object
     * can produce both a page and the total used to size the paging.
     */
    List<TrackedObject> getObjectsOnPage(TrackedObjectPagePaginationSearchCriteria pagePaginationSearchCriteria);

    /**
     * Takes the same criteria type as searchByCriteria; which filters are compared
     * case-sensitively is defined by the mapped statement.
     */
    List<TrackedObject> searchByCaseSensitiveFilters(TrackedObjectSearchCriteria trackedObjectSearchCriteria);

    int getCountOfObjects(TrackedObjectPagePaginationSearchCriteria pagePaginationSearchCriteria);

    List<TrackedObject> getExcludingGroupList(String organizationId,
                                              RegistryType registryType,
                                              TrackedObjectType objectType,
                                              List<String> iflowIds,
                                              List<String> objectsFilterList,
                                              List<String> groupsFilterList,
                                              Set<String> objectsIds);

    /**
     * Link rows can be looked up from either end: by child ids or by parent ids.
     */
    List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByChildIds(List<String> childIds);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByParentIds(List<String> parentIds);

    /**
     * The two lookups that follow narrow links by the type of the object at the other end of the
     * link, not by the ids given.
     */
    List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByParentIdsAndChildObjectTypes(List<String> parentIds,
                                                                                               List<TrackedObjectType> childObjectTypes);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByChildIdsAndParentObjectTypes(List<String> childIds,
                                                                                               List<TrackedObjectType> parentObjectTypes);

    /**
     * These three return only ids, not full link rows or objects.
     */
    List<String> getAllChildLinksByObjectId(String id);

    List<String> getAllChildLinksByGroupId(String groupId);

    List<String> getAllParentLinksByObjectId(String id);

    List<TrackedObjectProjectionWithAllForeignKeys> searchTrackedObjectProjectionWithAllForeignKeysByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria);

    List<String> getGroupIdsByObjectIds(List<String> objectIds);

    /**
     * The result is a Set, so rows that are equal by TrackedObject equality collapse into one
     * entry.
     */
    Set<TrackedObject> selectSharedResourceForSynchronization(String organizationId,
                                                              String systemId,
                                                              List<TrackedObjectType> objectTypes);

    List<TrackedObject> getTrackedObjectsByPayloadIds(String organizationId,
                                                      List<String> payloadIds);

    List<String> getSwcNames(String organizationId,
                             RegistryType registryType,
                             String systemId);

    List<TrackedObjectShortInfo> getUnTaggedObjectsByAgentAndObjectTypes(String agentId,
                                                                         Set<TrackedObjectType> objectTypes,
                                                                         String organizationId);

    int insert(TrackedObject trackedObject);

    int update(TrackedObject trackedObject);

    int updateAdditionalDataById(String id, String additionalData);

    int updatePayloadIdById(String id, String payloadId);

    int deleteByIds(List<String> ids);

    int deleteTrackedObjectLinksByChildIds(List<String> childIds);

    /**
     * The links arrive as a Set, so pairs that are equal by the link type's equality are passed to
     * the delete only once.
     */
    int deleteTrackedObjectLinksUsingCompositeKey(Set<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks);

    int deleteTrackedObjectLinksByParentIds(List<String> parentIds);

    int deleteTrackedObjectLink(String parentId, String childId);

    int markDeleted(List<String> ids);

    int setNullPreviousVersionIdAndNextVersionId(List<String> ids);

    /**
     * Returns whether this parent-child pair is stored; addLinkToTrackedObject inserts the pair
     * without a check of its own in this interface.
     */
    boolean isLinkToTrackedObjectExists(TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink);

    int addLinkToTrackedObject(TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink);

    List<TrackedObject> getByTicketId(String ticketId);

    List<String> getIdsByTicketIdAndOrganizationId(String ticketId,
                                                   String organizationId);

    List<TrackedObjectDuplicate> selectDuplicates(String organizationId);

    /**
     * Unique-key rows are looked up by organization, agent and key; the insert and update below
     * take the same row type, so a caller can choose between them from this lookup's null or
     * non-null result.
     */
    TrackedObjectUniqueKey selectTrackedObjectUniqueKey(String organizationId,
                                                        String agentId,
                                                        String uniqueKey);

    void insertTrackedObjectUniqueKey(TrackedObjectUniqueKey trackedObjectUniqueKey);

    void updateTrackedObjectUniqueKey(TrackedObjectUniqueKey trackedObjectUniqueKey);

    void deleteTrackedObjectUniqueKeysByGroupIds(List<String> ids);

    List<TrackedObject> getChildObjectsByIdsAndObjectTypes(List<String> ids,
                                                           List<TrackedObjectType> objectTypes);

    List<TrackedObjectShortInfo> getTrackedObjectShortInfoListByIds(List<String> ids);

    List<TrackedObjectShortInfo> getLatestNotDeletedTrackedObjectShortInfoListByIds(List<String> ids);

    List<TrackedObjectShortInfo> getLatestTrackedObjectShortInfoListByAgentAndObjectType(String agentId,
                                                                                         String organizationId,
                                                                                         TrackedObjectType objectType);

    List<IflowSuggestionInfo> findIflowsSuggestions(IflowSuggestionSearchCriteria searchCriteria);

    @Flush
    List flush();

    /**
     * Each pair holds a group id and an object id, limited to the given groups within one
     * organization.
     */
    List<PairOfStrings> getGroupIdAndIdPairsByGroupIds(List<String> groupIds, String organizationId);
}
