package com.garravan.irt.dao;

import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for naming convention rules rows; statements in the XML file of the same name.
 */
@Mapper
public interface NamingConventionRulesMapper {

    NamingConventionRules getByAgentId(String agentId);
}
