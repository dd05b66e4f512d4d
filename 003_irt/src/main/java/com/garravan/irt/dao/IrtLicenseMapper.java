package com.garravan.irt.dao;

import com.garravan.irt.common.model.license.IrtLicense;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for irt license rows; statements in the XML file of the same name.
 */
@Mapper
public interface IrtLicenseMapper {

    IrtLicense selectByOrganizationId(String organizationId);

    List<String> selectLicensedSystemIds(String organizationId, boolean onlyActiveItems);
}
