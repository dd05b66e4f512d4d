package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.IflowSuggestionSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.IflowSuggestionInfo;
import com.garravan.irt.common.model.projection.TrackedObjectProjectionWithAllForeignKeys;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to tracked object data through TrackedObjectsMapper.
 */
@Component
@DaoComponent
public class TrackedObjectDao extends AbstractDao<TrackedObjectsMapper> {

    public TrackedObjectDao(TrackedObjectsMapper mapper,
            @Qualifier("batchTrackedObjectsMapper") TrackedObjectsMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public TrackedObject getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public List<IflowSuggestionInfo> findIflowsSuggestions(IflowSuggestionSearchCriteria iflowSuggestionSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).findIflowsSuggestions(iflowSuggestionSearchCriteria);
    }

    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria criteria) {
        return getMapperWithCurrentContext().searchByCriteria(criteria);
    }

    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByChildIdsAndParentObjectTypes(List<String> childIds, List<TrackedObjectType> parentObjectTypes, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTrackedObjectLinksByChildIdsAndParentObjectTypes(childIds, parentObjectTypes);
    }

    public List<TrackedObjectShortInfo> getLatestNotDeletedTrackedObjectShortInfoListByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ids, getMapperWithCurrentContext(batchMode)::getLatestNotDeletedTrackedObjectShortInfoListByIds);
    }

    public List<TrackedObjectShortInfo> getLatestNotDeletedTrackedObjectShortInfoListByIds(List<String> ids) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ids, getMapperWithCurrentContext()::getLatestNotDeletedTrackedObjectShortInfoListByIds);
    }

    public List<TrackedObjectShortInfo> getTrackedObjectShortInfoListByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ids, getMapperWithCurrentContext(batchMode)::getTrackedObjectShortInfoListByIds);
    }

    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByParentIdsAndChildObjectTypes(List<String> parentIds, List<TrackedObjectType> childObjectTypes, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTrackedObjectLinksByParentIdsAndChildObjectTypes(parentIds, childObjectTypes);
    }

    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByParentIdsAndChildObjectTypes(List<String> parentIds, List<TrackedObjectType> childObjectTypes) {
        return getMapperWithCurrentContext().getTrackedObjectLinksByParentIdsAndChildObjectTypes(parentIds, childObjectTypes);
    }

    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByChildIdsAndParentObjectTypes(List<String> childIds, List<TrackedObjectType> parentObjectTypes) {
        return getMapperWithCurrentContext().getTrackedObjectLinksByChildIdsAndParentObjectTypes(childIds, parentObjectTypes);
    }

    public TrackedObject getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public TrackedObject getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    public List<String> getAllChildLinksByObjectId(String objectId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAllChildLinksByObjectId(objectId);
    }

    public List<String> getAllParentLinksByObjectId(String objectId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAllParentLinksByObjectId(objectId);
    }

    public List<TrackedObject> getChildObjectsByIdsAndObjectTypes(List<String> ids, List<TrackedObjectType> objectTypes, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getChildObjectsByIdsAndObjectTypes(ids, objectTypes);
    }

    public List<TrackedObjectProjectionWithAllForeignKeys> searchTrackedObjectProjectionWithAllForeignKeysByCriteria(TrackedObjectSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchTrackedObjectProjectionWithAllForeignKeysByCriteria(criteria);
    }

    public List<TrackedObject> getTrackedObjectsByPayloadIds(String organizationId, List<String> payloadIds, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTrackedObjectsByPayloadIds(organizationId, payloadIds);
    }

    public int update(TrackedObject trackedObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(trackedObject);
    }

    public void deleteTrackedObjectUniqueKeysByGroupIds(List<String> groupIds, boolean batchMode) {
        TrackedObjectsMapper currentMapper = getMapperWithCurrentContext(batchMode);
        performPartialOperation(groupIds == null ? 0 : groupIds.size(), groupIds, chunk -> {
            if (chunk != null && !chunk.isEmpty()) {
                currentMapper.deleteTrackedObjectUniqueKeysByGroupIds(chunk);
            }
        });
    }

    public int deleteTrackedObjectLinksByChildIds(List<String> childIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(childIds, getMapperWithCurrentContext(batchMode)::deleteTrackedObjectLinksByChildIds);
    }

    public int deleteTrackedObjectLinksByParentIds(List<String> parentIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(parentIds, getMapperWithCurrentContext(batchMode)::deleteTrackedObjectLinksByParentIds);
    }

    public int setNullPreviousVersionIdAndNextVersionId(List<String> trackedObjectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(trackedObjectIds, getMapperWithCurrentContext(batchMode)::setNullPreviousVersionIdAndNextVersionId);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int getCountOfObjects(TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfObjects(trackedObjectPagePaginationSearchCriteria);
    }

    public List<TrackedObject> getObjectsOnPage(TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getObjectsOnPage(trackedObjectPagePaginationSearchCriteria);
    }

    public List<TrackedObjectShortInfo> getLatestTrackedObjectShortInfoListByAgentAndObjectType(String agentId, String organizationId, TrackedObjectType trackedObjectType) {
        return getMapperWithCurrentContext().getLatestTrackedObjectShortInfoListByAgentAndObjectType(agentId, organizationId, trackedObjectType);
    }

    public List<TrackedObjectShortInfo> getTrackedObjectShortInfoListByIds(List<String> ids) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ids, getMapperWithCurrentContext()::getTrackedObjectShortInfoListByIds);
    }

    public TrackedObject getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    public int insert(TrackedObject currentVersion, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(currentVersion);
    }

    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByChildIds(List<String> childIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(childIds, getMapperWithCurrentContext(batchMode)::getTrackedObjectToTrackedObjectLinksByChildIds);
    }

    public List<String> getGroupIdsByObjectIds(List<String> objectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(objectIds, getMapperWithCurrentContext(batchMode)::getGroupIdsByObjectIds);
    }

    /**
     * Pairs [group id, tracked object id] of the objects in the given groups.
     */
    public List<List<String>> getGroupIdAndIdPairsByGroupIds(List<String> groupIds, String organizationId, boolean batchMode) {
        List<List<String>> pairs = new java.util.ArrayList<>();
        performPartialOperation(groupIds.size(), groupIds, chunk -> getMapperWithCurrentContext(batchMode)
            .getGroupIdAndIdPairsByGroupIds(chunk, organizationId)
            .forEach(pair -> pairs.add(List.of(pair.getLeft(), pair.getRight()))));
        return pairs;
    }

    public List<TrackedObject> searchByCaseSensitiveFilters(TrackedObjectSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCaseSensitiveFilters(criteria);
    }

    public int updateAdditionalDataById(String additionalData, String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateAdditionalDataById(id, additionalData);
    }

    public boolean isLinkToTrackedObjectExists(TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).isLinkToTrackedObjectExists(trackedObjectToTrackedObjectLink);
    }

    public int addLinkToTrackedObject(TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLinkToTrackedObject(trackedObjectToTrackedObjectLink);
    }

    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByParentIds(List<String> parentIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(parentIds, getMapperWithCurrentContext(batchMode)::getTrackedObjectToTrackedObjectLinksByParentIds);
    }
}
