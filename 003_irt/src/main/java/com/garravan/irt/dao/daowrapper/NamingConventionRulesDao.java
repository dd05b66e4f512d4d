package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.dao.NamingConventionRulesMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to naming convention rules data through NamingConventionRulesMapper.
 */
@Component
@DaoComponent
public class NamingConventionRulesDao extends AbstractDao<NamingConventionRulesMapper> {

    public NamingConventionRulesDao(NamingConventionRulesMapper mapper,
            @Qualifier("batchNamingConventionRulesMapper") NamingConventionRulesMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }
}
