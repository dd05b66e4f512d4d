package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.TaggingRuleMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to tagging rule data through TaggingRuleMapper.
 */
@Component
@DaoComponent
public class TaggingRuleDao extends AbstractDao<TaggingRuleMapper> {

    public TaggingRuleDao(TaggingRuleMapper mapper,
            @Qualifier("batchTaggingRuleMapper") TaggingRuleMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<TaggingRule> searchByCriteria(TaggingRuleSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public void insert(TaggingRule taggingRule, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(taggingRule);
    }

    public void update(TaggingRule taggingRule, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(taggingRule);
    }

    /**
     * Replaces the agents the rule runs on with the given ones.
     */
    public void replaceAgentLinks(String taggingRuleId, List<String> agentIds, boolean batchMode) {
        TaggingRuleMapper mapper = getMapperWithCurrentContext(batchMode);
        mapper.deleteAgentLinks(taggingRuleId);
        for (String agentId : agentIds) {
            mapper.insertAgentLink(taggingRuleId, agentId);
        }
    }
}
