package com.garravan.irt.monitoring.metric;

import com.garravan.irt.common.dto.request.MetricSearchRequest;
import com.garravan.irt.common.dto.response.MetricSearchResponse;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.dao.MetricMapper;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Reads the collected metrics of an organization's agents.
 */
@Service
@RequiredArgsConstructor
public class MetricService {

    private final MetricMapper metricMapper;

    /**
     * One page of the metrics of the requested agents and types in the time range, newest first,
     * with the count of all matching metrics.
     */
    public MetricSearchResponse searchMetrics(MetricSearchRequest metricSearchRequest, String organizationId) {
        return new MetricSearchResponse(
            metricMapper.countMetrics(metricSearchRequest, organizationId),
            metricMapper.searchMetrics(metricSearchRequest, organizationId)
        );
    }

    public List<MetricSpec> getMetricSpecsByAgentId(String agentId, String organizationId) {
        return metricMapper.getMetricSpecsByAgentId(agentId, organizationId);
    }
}
