package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for agent rows; statements in the XML file of the same name.
 */
@Mapper
public interface AgentMapper {

    List<Agent> searchByCriteria(AgentSearchCriteria criteria);

    Agent getById(String id);

    Agent getByIdAndOrganizationId(String id, String organizationId);

    Agent getBySystemIdAndOrganizationId(String systemId, String organizationId);

    int update(Agent agent);
}
