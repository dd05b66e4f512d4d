package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.dao.ReleaseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to release data through ReleaseMapper.
 */
@Component
@DaoComponent
public class ReleaseDao extends AbstractDao<ReleaseMapper> {

    public ReleaseDao(ReleaseMapper mapper,
            @Qualifier("batchReleaseMapper") ReleaseMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<Release> searchByCriteria(ReleaseSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public Release getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }
}
