package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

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

    int insert(Agent agent);

    @Delete("DELETE FROM agent WHERE id = #{id} AND organization_id = #{organizationId}")
    int deleteByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);
}
