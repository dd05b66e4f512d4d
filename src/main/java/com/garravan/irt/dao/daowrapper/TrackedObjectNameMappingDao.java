package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TrackedObjectNameMappingSearchCriteria;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.dao.TrackedObjectNameMappingMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to tracked object name mapping data through TrackedObjectNameMappingMapper.
 */
@Component
@DaoComponent
public class TrackedObjectNameMappingDao extends AbstractDao<TrackedObjectNameMappingMapper> {

    public TrackedObjectNameMappingDao(TrackedObjectNameMappingMapper mapper,
            @Qualifier("batchTrackedObjectNameMappingMapper") TrackedObjectNameMappingMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int setGroupIdNullByTrackedObjectGroupIdsAndOrganizationId(List<String> trackedObjectGroupIds, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).setGroupIdNullByTrackedObjectGroupIdsAndOrganizationId(trackedObjectGroupIds, organizationId);
    }

    public int deleteChainsByLandscapeItemIdsAndGroupIds(List<String> landscapeItemIds, List<String> groupIds, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteChainsByLandscapeItemIdsAndGroupIds(landscapeItemIds, groupIds);
    }

    public int deleteByCorrelationIds(List<String> correlationIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(correlationIds, getMapperWithCurrentContext(batchMode)::deleteByCorrelationIds);
    }

    public List<TrackedObjectNameMapping> searchByCriteria(TrackedObjectNameMappingSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    /**
     * The name mapping entry for the object of the source landscape item on the given landscape
     * item of the same landscape; null when there is none.
     */
    public TrackedObjectNameMapping lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(String organizationId,
            String landscapeItemId, TrackedObjectType objectType, String sourceObjectName, String sourceLandscapeItemId,
            boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
            organizationId, landscapeItemId, objectType, sourceObjectName, sourceLandscapeItemId);
    }
}
