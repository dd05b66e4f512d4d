package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * MyBatis mapper for tagging rule rows; statements in the XML file of the same name.
 */
@Mapper
public interface TaggingRuleMapper {

    List<TaggingRule> searchByCriteria(TaggingRuleSearchCriteria criteria);

    void insert(TaggingRule taggingRule);

    void update(TaggingRule taggingRule);

    void deleteAgentLinks(@Param("taggingRuleId") String taggingRuleId);

    void insertAgentLink(@Param("taggingRuleId") String taggingRuleId, @Param("agentId") String agentId);
}
