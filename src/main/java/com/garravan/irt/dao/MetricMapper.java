package com.garravan.irt.dao;

import com.garravan.irt.common.dto.request.MetricSearchRequest;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * MyBatis mapper for metric rows; statements in the XML file of the same name.
 */
@Mapper
public interface MetricMapper {

    MetricSpec getMetricSpec(@Param("agentId") String agentId, @Param("metricType") MetricType metricType, @Param("objectName") String objectName);

    void insertMetricSpec(MetricSpec metricSpec);

    void insertMetric(@Param("id") String id, @Param("metric") Metric metric, @Param("organizationId") String organizationId);

    List<MetricSpec> getMetricSpecsByAgentId(@Param("agentId") String agentId, @Param("organizationId") String organizationId);

    List<Metric> searchMetrics(@Param("criteria") MetricSearchRequest criteria, @Param("organizationId") String organizationId);

    int countMetrics(@Param("criteria") MetricSearchRequest criteria, @Param("organizationId") String organizationId);
}
