package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.model.IrtOauthClient;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * MyBatis mapper for irt oauth client rows; statements in the XML file of the same name.
 */
@Mapper
public interface IrtOauthClientMapper {

    List<IrtOauthClient> searchByCriteria(IrtOauthClientSearchCriteria criteria);

    /**
     * The client with this client id, in any organization (client ids are unique); null if none.
     */
    @Select("SELECT id, client_name AS clientName, client_id AS clientId, organization_id AS organizationId, "
        + "creation_date AS creationDate, created_by AS createdBy, additional_data AS additionalData "
        + "FROM irt_oauth_client WHERE client_id = #{clientId}")
    IrtOauthClient getByClientId(@Param("clientId") String clientId);

    /**
     * The BCrypt hash of the client's secret; null if the client is unknown or has no secret.
     */
    @Select("SELECT client_secret FROM irt_oauth_client WHERE client_id = #{clientId}")
    String getClientSecretByClientId(@Param("clientId") String clientId);

    /**
     * Stores a new client with the BCrypt hash of its secret.
     */
    @Insert("INSERT INTO irt_oauth_client (id, client_name, client_id, organization_id, creation_date, created_by, additional_data, client_secret) "
        + "VALUES (#{client.id}, #{client.clientName}, #{client.clientId}, #{client.organizationId}, #{client.creationDate}, "
        + "#{client.createdBy}, #{client.additionalData}, #{clientSecretHash})")
    int insertWithClientSecret(@Param("client") IrtOauthClient client, @Param("clientSecretHash") String clientSecretHash);

    @Delete("DELETE FROM irt_oauth_client WHERE id = #{id} AND organization_id = #{organizationId}")
    int deleteByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);
}
