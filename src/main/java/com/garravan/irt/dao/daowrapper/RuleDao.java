package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.RuleMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to rule data through RuleMapper.
 */
@Component
@DaoComponent
public class RuleDao extends AbstractDao<RuleMapper> {

    public RuleDao(RuleMapper mapper,
            @Qualifier("batchRuleMapper") RuleMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<Rule> searchByCriteriaWithoutTestXml(RuleSearchCriteria criteriaWithoutTestXml, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteriaWithoutTestXml(criteriaWithoutTestXml);
    }

    public int update(Rule rule, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(rule);
    }
}
