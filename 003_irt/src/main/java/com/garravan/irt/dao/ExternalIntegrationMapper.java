package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for external integration rows; statements in the XML file of the same name.
 */
@Mapper
public interface ExternalIntegrationMapper {

    List<ExternalIntegration> searchByCriteria(ExternalIntegrationSearchCriteria criteria);

    List<ExternalIntegration> getByRuleId(String ruleId, boolean withCredentials);

    int insert(ExternalIntegration externalIntegration);
}
