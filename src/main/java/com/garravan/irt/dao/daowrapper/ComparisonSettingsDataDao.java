package com.garravan.irt.dao.daowrapper;

import java.util.List;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.dao.ComparisonSettingsDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to shared comparison settings through ComparisonSettingsDataMapper.
 */
@Component
@DaoComponent
public class ComparisonSettingsDataDao extends AbstractDao<ComparisonSettingsDataMapper> {

    public ComparisonSettingsDataDao(ComparisonSettingsDataMapper mapper,
            @Qualifier("batchComparisonSettingsDataMapper") ComparisonSettingsDataMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<ComparisonSettingsData> searchByCriteria(ComparisonSettingsSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public List<ComparisonSettingsData> selectByAgentObjectId(String agentObjectId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByAgentObjectId(agentObjectId);
    }

    public int insert(ComparisonSettingsData comparisonSettingsData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(comparisonSettingsData);
    }

    public int update(ComparisonSettingsData comparisonSettingsData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(comparisonSettingsData);
    }

    public int deleteByIdsAndOrganizationId(List<String> ids, String organizationId, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids,
            idsPart -> getMapperWithCurrentContext(batchMode).deleteByIdsAndOrganizationId(idsPart, organizationId));
    }
}
