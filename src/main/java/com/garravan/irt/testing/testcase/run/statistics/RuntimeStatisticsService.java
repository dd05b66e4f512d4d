package com.garravan.irt.testing.testcase.run.statistics;

import com.garravan.irt.common.facade.RuntimeStatisticsServiceFacade;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.dao.TestRunMapper;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Progress of the organization's unfinished test runs, read from the database: how many inbound
 * messages each has to send, how many it has sent and how many results it has received so far.
 */
@Service
@RequiredArgsConstructor
public class RuntimeStatisticsService implements RuntimeStatisticsServiceFacade {

    private final TestRunMapper testRunMapper;

    @Override
    public Map<String, TestRunStatistics> getTestRunStatistics(String organizationId) {
        Map<String, Integer> totalMessagesCounts = Counter.toMap(testRunMapper.selectTotalMessagesCountOfUnfinishedTestRuns(organizationId));
        Map<String, Integer> sentMessagesCounts = Counter.toMap(testRunMapper.selectSentMessagesCountOfUnfinishedTestRuns(organizationId));
        Map<String, Integer> receivedResultsCounts = Counter.toMap(testRunMapper.selectReceivedResultsCountOfUnfinishedTestRuns(organizationId));

        Map<String, TestRunStatistics> testRunStatistics = new HashMap<>();
        totalMessagesCounts.forEach((testRunId, totalMessagesCount) -> testRunStatistics.put(
            testRunId,
            new TestRunStatistics(
                sentMessagesCounts.getOrDefault(testRunId, 0),
                receivedResultsCounts.getOrDefault(testRunId, 0),
                totalMessagesCount
            )
        ));
        return testRunStatistics;
    }
}
