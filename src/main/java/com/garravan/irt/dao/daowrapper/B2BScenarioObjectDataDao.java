package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.dao.B2BScenarioObjectDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to B2B scenario object data through B2BScenarioObjectDataMapper.
 */
@Component
@DaoComponent
public class B2BScenarioObjectDataDao extends AbstractDao<B2BScenarioObjectDataMapper> {

    public B2BScenarioObjectDataDao(B2BScenarioObjectDataMapper mapper,
            @Qualifier("batchB2BScenarioObjectDataMapper") B2BScenarioObjectDataMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int insert(B2BScenarioObjectData b2BScenarioObjectDataOld, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(b2BScenarioObjectDataOld);
    }

    public int update(B2BScenarioObjectData b2BScenarioObjectData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(b2BScenarioObjectData);
    }
}
