package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MetricAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for metric alert metadata rows; statements in the XML file of the same name.
 */
@Mapper
public interface MetricAlertMetadataMapper {

    List<MetricAlertMetadata> searchByCriteria(MetricAlertMetadataSearchCriteria criteria);

    int insert(MetricAlertMetadata metricAlertMetadata);
}
