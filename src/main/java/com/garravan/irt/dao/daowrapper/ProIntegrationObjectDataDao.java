package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.dao.ProIntegrationObjectDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to pro integration object data through ProIntegrationObjectDataMapper.
 */
@Component
@DaoComponent
public class ProIntegrationObjectDataDao extends AbstractDao<ProIntegrationObjectDataMapper> {

    public ProIntegrationObjectDataDao(ProIntegrationObjectDataMapper mapper,
            @Qualifier("batchProIntegrationObjectDataMapper") ProIntegrationObjectDataMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int insert(ProIntegrationObjectData proIntegrationObjectData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(proIntegrationObjectData);
    }

    public int update(ProIntegrationObjectData proIntegrationObjectData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(proIntegrationObjectData);
    }
}
