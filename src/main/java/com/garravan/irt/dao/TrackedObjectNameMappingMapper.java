package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TrackedObjectNameMappingSearchCriteria;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for tracked object name mapping rows; statements in the XML file of the same name.
 */
@Mapper
public interface TrackedObjectNameMappingMapper {

    int setGroupIdNullByTrackedObjectGroupIdsAndOrganizationId(List<String> trackedObjectGroupIds, String organizationId);

    int deleteChainsByLandscapeItemIdsAndGroupIds(List<String> landscapeItemIds, List<String> groupIds);

    int deleteByCorrelationIds(List<String> correlationIds);

    List<TrackedObjectNameMapping> searchByCriteria(TrackedObjectNameMappingSearchCriteria criteria);

    TrackedObjectNameMapping lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(String organizationId, String landscapeItemId,
            TrackedObjectType objectType, String sourceObjectName, String sourceLandscapeItemId);
}
