package com.garravan.irt.dao;

import java.util.List;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.model.ComparisonSettingsData;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for shared comparison settings rows; statements in the XML file of the same name.
 */
@Mapper
public interface ComparisonSettingsDataMapper {

    List<ComparisonSettingsData> searchByCriteria(ComparisonSettingsSearchCriteria criteria);

    List<ComparisonSettingsData> selectByAgentObjectId(String agentObjectId);

    int insert(ComparisonSettingsData comparisonSettingsData);

    int update(ComparisonSettingsData comparisonSettingsData);

    int deleteByIdsAndOrganizationId(List<String> ids, String organizationId);
}
