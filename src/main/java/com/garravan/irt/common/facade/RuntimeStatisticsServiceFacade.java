package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.stats.TestRunStatistics;

import java.util.Map;

/**
 * Statistics of test runs.
 */
public interface RuntimeStatisticsServiceFacade {

    /**
     * Statistics per test run id.
     */
    Map<String, TestRunStatistics> getTestRunStatistics(String organizationId);
}
