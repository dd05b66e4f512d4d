package com.garravan.irt.dao;

import com.garravan.irt.common.model.enumeration.UserRole;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for user role rows; statements in the XML file of the same name.
 */
@Mapper
public interface UserRoleMapper {

    List<com.garravan.irt.common.model.UserRole> getAll();
}
