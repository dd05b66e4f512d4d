package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.ctt.tag.TagScope;
import com.garravan.irt.dao.TagMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to tag data through TagMapper.
 */
@Component
@DaoComponent
public class TagDao extends AbstractDao<TagMapper> {

    public TagDao(TagMapper mapper,
            @Qualifier("batchTagMapper") TagMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksByGroupIds(List<String> groupIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(groupIds, getMapperWithCurrentContext(batchMode)::selectTagToTrackedObjectGroupLinksByGroupIds);
    }

    public List<Tag> searchByCriteria(TagSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public void deleteTagToTrackedObjectGroupLinksByGroupIds(List<String> groupIds, boolean batchMode) {
        TagMapper currentMapper = getMapperWithCurrentContext(batchMode);
        performPartialOperation(groupIds == null ? 0 : groupIds.size(), groupIds, chunk -> {
            if (chunk != null && !chunk.isEmpty()) {
                currentMapper.deleteTagToTrackedObjectGroupLinksByGroupIds(chunk);
            }
        });
    }

    public void repointTrackedObjectGroupId(String abandonedGroupId, String canonicalGroupId, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).repointTrackedObjectGroupId(abandonedGroupId, canonicalGroupId);
    }

    public List<Tag> searchByCriteria(TagSearchCriteria criteria) {
        return getMapperWithCurrentContext().searchByCriteria(criteria);
    }

    public List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksByGroupIds(List<String> groupIds) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(groupIds, getMapperWithCurrentContext()::selectTagToTrackedObjectGroupLinksByGroupIds);
    }

    public List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksForTaggingRulesAndInitTagNameAndTrackedObjectShortInfo(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectTagToTrackedObjectGroupLinksForTaggingRulesAndInitTagNameAndTrackedObjectShortInfo(organizationId);
    }

    public List<Tag> selectTagsByTrackedObjectGroupIdAndOrganizationId(String trackedObjectGroupId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectTagsByTrackedObjectGroupIdAndOrganizationId(trackedObjectGroupId, organizationId);
    }

    public void updateTechnicalTagScopeIfNotDefined(String tagId, TagScope tagScope, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).updateTechnicalTagScopeIfNotDefined(tagId, tagScope);
    }

    public void insertTagToTrackedObjectGroupLink(String tagId, String trackedObjectGroupId, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insertTagToTrackedObjectGroupLink(tagId, trackedObjectGroupId);
    }
}
