package com.garravan.irt.dao;

import com.garravan.irt.common.model.B2BScenarioObjectData;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for B2B scenario object data rows; statements in the XML file of the same name.
 */
@Mapper
public interface B2BScenarioObjectDataMapper {

    int insert(B2BScenarioObjectData b2BScenarioObjectDataOld);

    int update(B2BScenarioObjectData b2BScenarioObjectData);
}
