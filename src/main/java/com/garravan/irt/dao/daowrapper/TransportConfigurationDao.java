package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.transport.TransportConfiguration;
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

    /**
     * The latest configuration of each of the groups on the landscape.
     */
    public List<TransportConfiguration> getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(String landscapeId,
            List<String> trackedObjectGroupIds, boolean batchMode) {
        TransportConfigurationMapper currentMapper = getMapperWithCurrentContext(batchMode);
        return applyMethodWithStringCollectionArgumentAndThatReturnList(trackedObjectGroupIds,
            groupIds -> currentMapper.getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(landscapeId, groupIds));
    }

    public int insert(TransportConfiguration transportConfiguration, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(transportConfiguration);
    }

    public int update(TransportConfiguration transportConfiguration, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(transportConfiguration);
    }

    public List<TransportConfiguration> getByLandscapeId(String landscapeId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByLandscapeId(landscapeId);
    }
}
