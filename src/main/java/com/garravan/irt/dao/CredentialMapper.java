package com.garravan.irt.dao;

import com.garravan.irt.common.model.Credential;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for credential rows; statements in the XML file of the same name.
 */
@Mapper
public interface CredentialMapper {

    Credential selectById(String id);

    int insert(Credential credential);

    int update(Credential credential);
}
