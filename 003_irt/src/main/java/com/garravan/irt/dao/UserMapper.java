package com.garravan.irt.dao;

import com.garravan.irt.common.model.User;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for user rows; statements in the XML file of the same name.
 */
@Mapper
public interface UserMapper {

    List<User> getByOrganizationIdAndEmails(String organizationId, List<String> emails);

    Map<String, String> getSapUserNameToIrtUserName(String organizationId);

    List<User> getWithRolesByOrganizationId(String organizationId);

    User getWithRolesByEmail(String email);
}
