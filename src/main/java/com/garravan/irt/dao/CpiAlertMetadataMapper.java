package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.CpiAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for cpi alert metadata rows; statements in the XML file of the same name.
 */
@Mapper
public interface CpiAlertMetadataMapper {

    List<CpiAlertMetadata> searchByCriteria(CpiAlertMetadataSearchCriteria criteria);

    int insertCpiAlertMetadataWithCustomHeaders(CpiAlertMetadata cpiAlertMetadata);
}
