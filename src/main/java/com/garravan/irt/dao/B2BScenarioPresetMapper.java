package com.garravan.irt.dao;

import com.garravan.irt.common.model.B2BScenarioPreset;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for B2B scenario preset rows; statements in the XML file of the same name.
 */
@Mapper
public interface B2BScenarioPresetMapper {

    B2BScenarioPreset getById(String id);

    B2BScenarioPreset getByIdAndOrganizationId(String id, String organizationId);

    List<B2BScenarioPreset> getByOrganizationId(String organizationId);

    int deleteById(String id);

    int clearOrgDefault(String organizationId);

    int setOrgDefault(String id);

    int insert(B2BScenarioPreset preset);

    int update(B2BScenarioPreset preset);
}
