package com.garravan.irt.dao;

import com.garravan.irt.common.model.User;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * MyBatis mapper for user rows; statements in the XML file of the same name.
 */
@Mapper
public interface UserMapper {

    List<User> getByOrganizationIdAndEmails(String organizationId, List<String> emails);

    Map<String, String> getSapUserNameToIrtUserName(String organizationId);

    List<User> getWithRolesByOrganizationId(String organizationId);

    User getWithRolesByEmail(String email);

    /**
     * Stores a new user under the id it carries.
     */
    @Insert("INSERT INTO irt_user (id, organization_id, email, name, passwd, active, pwd_change_required, additional_data, email_for_notification) "
        + "VALUES (#{id}, #{organizationId}, #{email}, #{name}, #{password}, #{active}, #{passwordChangeRequired}, #{additionalData}, #{emailForNotification})")
    void insert(User user);

    /**
     * Gives the user the role.
     */
    @Insert("INSERT INTO user_to_user_role (user_id, user_role_id) VALUES (#{userId}, #{userRoleId})")
    void addLinkToUserRole(@Param("userId") String userId, @Param("userRoleId") String userRoleId);
}
