package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to transport configuration data through TransportConfigurationMapper.
 */
@Component
@DaoComponent
public class TransportConfigurationDao extends AbstractDao<TransportConfigurationMapper> {

    public TransportConfigurationDao(TransportConfigurationMapper mapper,
            @Qualifier("batchTransportConfigurationMapper") TransportConfigurationMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(trackedObjectGroupIds, getMapperWithCurrentContext(batchMode)::deleteByTrackedObjectGroupIds);
    }
}
