package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.dao.CpiEndpointMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to cpi endpoint data through CpiEndpointMapper.
 */
@Component
@DaoComponent
public class CpiEndpointDao extends AbstractDao<CpiEndpointMapper> {

    public CpiEndpointDao(CpiEndpointMapper mapper,
            @Qualifier("batchCpiEndpointMapper") CpiEndpointMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(trackedObjectGroupIds, getMapperWithCurrentContext(batchMode)::deleteByTrackedObjectGroupIds);
    }
}
