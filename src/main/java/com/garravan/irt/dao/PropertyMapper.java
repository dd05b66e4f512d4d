package com.garravan.irt.dao;

import com.garravan.irt.common.model.Property;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for the organization properties (name/value settings of an organization).
 */
@Mapper
public interface PropertyMapper {

    Property getByOrganizationIdAndName(String organizationId, String name);

    List<Property> getByOrganizationIdAndNames(String organizationId, List<String> names);

    List<String> getNamesByOrganizationId(String organizationId);

    int insert(Property property);

    int update(Property property);

    int deleteByOrganizationIdAndName(String organizationId, String name);

    int deleteByOrganizationIdAndNames(String organizationId, List<String> names);
}
