package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.dao.NamingConventionRulesMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;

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

    public NamingConventionRules getByAgentId(String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByAgentId(agentId);
    }
}
