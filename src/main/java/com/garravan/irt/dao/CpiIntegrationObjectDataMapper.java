/*
 * MyBatis mapper that writes, renames and deletes CPI integration object data, with a flush for
 * batched statements.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.CpiIntegrationObjectData;

import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiIntegrationObjectDataMapper {

    int insert(CpiIntegrationObjectData cpiObjectData);

    int update(CpiIntegrationObjectData cpiObjectData);

    int updateTechnicalNameById(String id, String name);

    int deleteByIds(List<String> ids);

    @Flush
    List flush();
}
