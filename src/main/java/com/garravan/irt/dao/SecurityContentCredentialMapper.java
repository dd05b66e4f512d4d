package com.garravan.irt.dao;

import java.util.List;

import com.garravan.irt.common.model.SecurityContentCredential;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for security content credential rows; statements in the XML file of the same name.
 */
@Mapper
public interface SecurityContentCredentialMapper {

    SecurityContentCredential selectByTrackedObjectId(String trackedObjectId);

    List<SecurityContentCredential> selectByTrackedObjectIds(List<String> trackedObjectIds);
}
