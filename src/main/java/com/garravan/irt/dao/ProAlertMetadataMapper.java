package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ProAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for pro alert metadata rows; statements in the XML file of the same name.
 */
@Mapper
public interface ProAlertMetadataMapper {

    List<ProAlertMetadata> searchByCriteria(ProAlertMetadataSearchCriteria criteria);

    int insert(ProAlertMetadata proAlertMetadata);
}
