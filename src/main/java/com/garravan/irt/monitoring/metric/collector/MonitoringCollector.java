package com.garravan.irt.monitoring.metric.collector;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.MetricUnit;
import com.garravan.irt.dao.MetricMapper;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Collects one kind of metrics of an agent; the metric specs it measures are created on first use.
 */
@RequiredArgsConstructor
public abstract class MonitoringCollector {

    protected final MetricMapper metricMapper;

    public abstract List<Metric> collectMetrics(Agent agent, Date collectingDate);

    /**
     * Returns the agent's spec of this metric type, storing a new one when the agent has none yet.
     */
    protected MetricSpec getOrCreateMetricSpec(Agent agent, MetricType metricType, MetricUnit metricUnit) {
        MetricSpec metricSpec = metricMapper.getMetricSpec(agent.getId(), metricType, null);
        if (metricSpec == null) {
            metricSpec = new MetricSpec();
            metricSpec.setOrganizationId(agent.getOrganizationId());
            metricSpec.setAgentId(agent.getId());
            metricSpec.setName(metricType.name());
            metricSpec.setMetricType(metricType);
            metricSpec.setMetricUnit(metricUnit);
            metricMapper.insertMetricSpec(metricSpec);
        }
        return metricSpec;
    }
}
