package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ApiManagementAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for api management alert metadata rows; statements in the XML file of the same name.
 */
@Mapper
public interface ApiManagementAlertMetadataMapper {

    List<ApiManagementAlertMetadata> searchByCriteria(ApiManagementAlertMetadataSearchCriteria criteria);

    int insert(ApiManagementAlertMetadata apiManagementAlertMetadata);
}
