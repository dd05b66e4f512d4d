package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.model.supporttool.Rule;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for rule rows; statements in the XML file of the same name.
 */
@Mapper
public interface RuleMapper {

    List<Rule> searchByCriteriaWithoutTestXml(RuleSearchCriteria criteriaWithoutTestXml);

    int update(Rule rule);

    int addLinkBetweenRuleAndExternalIntegration(String ruleId, String externalIntegrationId);
}
