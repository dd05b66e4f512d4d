package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;

/**
 * MyBatis mapper for external integration rows; statements in the XML file of the same name.
 */
@Mapper
public interface ExternalIntegrationMapper {

    List<ExternalIntegration> searchByCriteria(ExternalIntegrationSearchCriteria criteria);

    List<ExternalIntegration> getByRuleId(String ruleId, boolean withCredentials);

    int insert(ExternalIntegration externalIntegration);

    int update(ExternalIntegration externalIntegration);

    @Select("SELECT * FROM external_integration WHERE id = #{id} AND organization_id = #{organizationId}")
    @ResultMap("externalIntegration")
    ExternalIntegration getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    @Delete("DELETE FROM rule_to_external_integration_link WHERE external_integration_id = #{externalIntegrationId}")
    int deleteRuleLinksByExternalIntegrationId(@Param("externalIntegrationId") String externalIntegrationId);

    @Delete("DELETE FROM external_integration WHERE id = #{id} AND organization_id = #{organizationId}")
    int deleteByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);
}
