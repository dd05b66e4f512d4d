/*
 * Data access for tags and for the link rows between tags and tracked object groups. Reads go by
 * id, name, criteria, tracked object group or tracked object type, and every write returns void,
 * so no write reports how many rows it touched.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.ctt.tag.TagScope;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRuleTagWithObjectsCount;
import com.garravan.irt.common.model.devops.namingvalidation.TrackedObjectShortInfoWithTagNames;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Set;

public interface TagMapper {

    Tag selectByIdAndOrganizationId(String id, String organizationId);

    List<Tag> searchByCriteria(TagSearchCriteria tagSearchCriteria);

    /**
     * Takes a Set of tracked object types, so duplicates in the caller's input collapse before the
     * query runs.
     */
    List<NamingConventionRuleTagWithObjectsCount> getTagToObjectCountByAgentAndObjectTypes(String agentId, Set<TrackedObjectType> trackedObjectTypes);

    List<Tag> selectByNamesAndOrganizationId(Set<String> tagNames, String organizationId);

    List<Tag> selectTagsByTrackedObjectGroupIdAndOrganizationId(String trackedObjectGroupId, String organizationId);

    /**
     * Three link lookups: by tag ids and group ids together, by group ids only, or by tag ids
     * only; the link deletes below follow the same three shapes.
     */
    List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinks(List<String> tagIds, List<String> trackedObjectGroupIds);

    List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksByGroupIds(List<String> trackedObjectGroupIds);

    List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksByTagIds(List<String> tagIds);

    List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksForTaggingRulesAndInitTagNameAndTrackedObjectShortInfo(String organizationId);

    List<TrackedObjectShortInfoWithTagNames> getTrackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag(
            String organizationId,
            Set<TrackedObjectType> trackedObjectTypes
    );

    void insert(Tag tag);

    void update(Tag tag);

    void updateTechnicalTagScopeIfNotDefined(String tagId, TagScope tagScope);

    void deleteByIds(List<String> tagIds);

    void insertTagToTrackedObjectGroupLink(String tagId, String trackedObjectGroupId);

    /**
     * Takes an old and a new tracked object group id and returns nothing, so callers cannot see
     * how many link rows changed.
     */
    void repointTrackedObjectGroupId(String oldTrackedObjectGroupId, String newTrackedObjectGroupId);

    void deleteTagToTrackedObjectGroupLinks(List<String> tagIds, List<String> trackedObjectGroupIds);

    void deleteTagToTrackedObjectGroupLinksByGroupIds(List<String> trackedObjectGroupIds);

    void deleteTagToTrackedObjectGroupLinksByTagIds(List<String> tagIds);

    /**
     * Deletes by organization id plus tag name rather than by tag id.
     */
    void deleteByCompositeKey(String organizationId, String tagName);
}
