package com.garravan.irt.dao;

import com.garravan.irt.common.model.ProIntegrationObjectData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for pro integration object data rows; statements in the XML file of the same name.
 */
@Mapper
public interface ProIntegrationObjectDataMapper {

    List<ProIntegrationObjectData> selectAll();

    int insert(ProIntegrationObjectData proIntegrationObjectData);

    int update(ProIntegrationObjectData proIntegrationObjectData);
}
