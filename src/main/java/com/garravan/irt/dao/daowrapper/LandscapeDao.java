package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.dao.LandscapeMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to landscape data through LandscapeMapper.
 */
@Component
@DaoComponent
public class LandscapeDao extends AbstractDao<LandscapeMapper> {

    public LandscapeDao(LandscapeMapper mapper,
            @Qualifier("batchLandscapeMapper") LandscapeMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<Landscape> getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(String agentId, String organizationId) {
        return getMapperWithCurrentContext().getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(agentId, organizationId);
    }

    public List<Landscape> searchByCriteria(LandscapeSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public List<Landscape> searchByCriteria(LandscapeSearchCriteria criteria) {
        return getMapperWithCurrentContext().searchByCriteria(criteria);
    }

    public Landscape getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public int update(Landscape landscape, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(landscape);
    }

    public List<Landscape> getSuccessorsByLandscapeIdAndOrganizationId(String landscapeId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getSuccessorsByLandscapeIdAndOrganizationId(landscapeId, organizationId);
    }

    public List<Landscape> getPredecessorsByLandscapeIdAndOrganizationId(String landscapeId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getPredecessorsByLandscapeIdAndOrganizationId(landscapeId, organizationId);
    }

    public int insert(Landscape landscape, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(landscape);
    }

    public int insertLandscapeItem(LandscapeItem landscapeItem, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertLandscapeItem(landscapeItem);
    }

    public int deleteLandscapeItemsByLandscapeId(String landscapeId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteLandscapeItemsByLandscapeId(landscapeId);
    }

    public int deleteByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteByIdAndOrganizationId(id, organizationId);
    }
}
