package com.garravan.irt.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for organization rows; statements in the XML file of the same name.
 */
@Mapper
public interface OrganizationMapper {

    List<String> getActiveOrganizationIds();
}
