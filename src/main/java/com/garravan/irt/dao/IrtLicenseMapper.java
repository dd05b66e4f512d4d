package com.garravan.irt.dao;

import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.common.model.license.IrtLicenseItem;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * MyBatis mapper for irt license rows; statements in the XML file of the same name.
 */
@Mapper
public interface IrtLicenseMapper {

    IrtLicense selectByOrganizationId(String organizationId);

    List<String> selectLicensedSystemIds(String organizationId, boolean onlyActiveItems);

    void insert(IrtLicense irtLicense);

    void update(IrtLicense irtLicense);

    void deleteById(String id);

    List<IrtLicenseItem> selectItemsByLicenseId(String licenseId);

    void insertItem(IrtLicenseItem irtLicenseItem);

    void deleteItem(@Param("licenseId") String licenseId, @Param("trackedObjectId") String trackedObjectId);
}
