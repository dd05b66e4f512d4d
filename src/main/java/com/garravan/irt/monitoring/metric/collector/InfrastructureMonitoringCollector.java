/*
 * Measures how long the agent's message-processing host takes to answer a POST sent to a fixed
 * latency-test path, and turns that into a single latency metric. The URL comes from the agent's
 * protocol, its message-processing host and its port. The metric spec comes from the inherited
 * getOrCreateMetricSpec helper, and every result uses that spec's id. A success records the
 * elapsed milliseconds. A non-200 status or any exception records -1 instead, so each call returns
 * a list with exactly one metric.
 */
package com.garravan.irt.monitoring.metric.collector;

import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.MetricUnit;
import com.garravan.irt.dao.MetricMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class InfrastructureMonitoringCollector extends MonitoringCollector {

    private final HttpMessageSender httpMessageSender;
    private final RequestContextCreationService requestContextCreationService;

    public InfrastructureMonitoringCollector(MetricMapper metricMapper, HttpMessageSender httpMessageSender, RequestContextCreationService requestContextCreationService) {
        super(metricMapper);
        this.httpMessageSender = httpMessageSender;
        this.requestContextCreationService = requestContextCreationService;
    }

    @Override
    public List<Metric> collectMetrics(Agent agent, Date collectingDate) {
        List<Metric> metrics = new ArrayList<>();

        // The host comes from the agent's deserialized additional data rather than from a plain
        // host field, so that data must be present for the URL to be built.
        String iflmapUrl = Agent.buildUrl(agent.getProtocol(), agent.getDeserializedAdditionalData().getMessageProcessingHost(), agent.getPort());
        String url = String.format("%s/http/figafirt/latencytest", iflmapUrl);
        // The request body is empty; only the round trip is measured.
        HttpEntity<byte[]> request = new HttpEntity<>("".getBytes());

        Metric metric;

        MetricSpec iFlowLatencyMetricSpec = getOrCreateMetricSpec(agent, MetricType.IFLOW_LATENCY, MetricUnit.MILLISECONDS);

        // The start time is taken before the request context is created, so the measured latency
        // includes building the context as well as the HTTP round trip.
        long startTime = System.currentTimeMillis();
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        try {
            ResponseEntity<String> responseEntity = httpMessageSender.sendMessage(requestContext, url, HttpMethod.POST, request);
            long latency = System.currentTimeMillis() - startTime;
            // Only an exact 200 counts as success; for example, a 204 or a 3xx response is logged
            // and stored as -1.
            if (responseEntity.getStatusCode().value() == 200) {
                metric = new Metric(iFlowLatencyMetricSpec.getId(), collectingDate, (double) latency, null);
            } else {
                log.error("Cannot collect IFLOW_LATENCY metric because response code is {}", responseEntity.getStatusCode().value());
                metric = new Metric(iFlowLatencyMetricSpec.getId(), collectingDate, -1D, null);
            }
        } catch (Exception ex) {
            log.warn("Cannot collect IFLOW_LATENCY metric: {}", ExceptionUtils.getMessage(ex));
            metric = new Metric(iFlowLatencyMetricSpec.getId(), collectingDate, -1D, null);
        }

        metrics.add(metric);

        return metrics;
    }
}
