package com.garravan.irt.monitoring.metric;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.MetricMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.monitoring.metric.collector.InfrastructureMonitoringCollector;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Runs the InfrastructureMonitoringCollector on a timer (settings irt.monitoring.infrastructure.delay-ms
 * and period-ms) for each CPI agent with a message-processing host, and stores the metrics it collects.
 */
@Slf4j
@Component
public class InfrastructureMonitoringSchedulerInitializer {

    static final String ROUTE_ID = "infrastructureMonitoringRoute";

    private static final String SOURCE_TEMPLATE = "timer://infrastructureMonitoringTimer?delay=%d&period=%d";

    private final CamelContext camelContext;
    private final InfrastructureMonitoringCollector infrastructureMonitoringCollector;
    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final MetricMapper metricMapper;
    private final String source;

    public InfrastructureMonitoringSchedulerInitializer(
        CamelContext camelContext,
        InfrastructureMonitoringCollector infrastructureMonitoringCollector,
        OrganizationDao organizationDao,
        AgentDao agentDao,
        MetricMapper metricMapper,
        @Value("${irt.monitoring.infrastructure.delay-ms:300000}") long delayMs,
        @Value("${irt.monitoring.infrastructure.period-ms:300000}") long periodMs
    ) {
        this.camelContext = camelContext;
        this.infrastructureMonitoringCollector = infrastructureMonitoringCollector;
        this.organizationDao = organizationDao;
        this.agentDao = agentDao;
        this.metricMapper = metricMapper;
        this.source = String.format(SOURCE_TEMPLATE, delayMs, periodMs);
    }

    @PostConstruct
    public void initializeScheduler() {
        log.debug("#initializeScheduler: {}", source);
        try {
            camelContext.addRoutes(new RouteBuilder() {
                @Override
                public void configure() {
                    from(source)
                        .routeId(ROUTE_ID)
                        .log(LoggingLevel.DEBUG, log, "Starting infrastructure monitoring")
                        .process(exchange -> collectAndStoreMetrics())
                        .end();
                }
            });
        } catch (Exception ex) {
            // logged, not rethrown: a scheduling problem doesn't stop the start; no metrics are collected then
            log.error("Scheduler initialization failed: {}", ex.getMessage(), ex);
        }
    }

    /**
     * One run: the metrics of every CPI agent of the active organizations that has a
     * message-processing host, stored with one collecting date; an agent that fails is logged and skipped.
     */
    public void collectAndStoreMetrics() {
        Date collectingDate = new Date();
        for (String organizationId : organizationDao.getActiveOrganizationIds()) {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
            for (Agent agent : agentDao.searchByCriteria(agentSearchCriteria)) {
                if (StringUtils.isBlank(agent.getDeserializedAdditionalData().getMessageProcessingHost())) {
                    continue;
                }
                try {
                    infrastructureMonitoringCollector.collectMetrics(agent, collectingDate)
                        .forEach(metric -> metricMapper.insertMetric(UUID.randomUUID().toString(), metric, organizationId));
                } catch (RuntimeException ex) {
                    log.warn("Cannot collect the metrics of agent {}: {}", agent.getSystemId(), ExceptionUtils.getMessage(ex));
                }
            }
        }
    }
}
