package com.garravan.irt.common.model.stats;

import com.garravan.irt.common.model.TestRun;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Progress of a running test run: messages sent and results received so far.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestRunStatistics implements Serializable {

    private int sentMessagesCount;

    private int receivedResultsCount;

    private int totalMessagesCount;

    /**
     * Sets on each test run the statistics kept under its id; runs without statistics keep theirs.
     */
    public static void enrichTestRunsWithStatistics(List<TestRun> testRuns, Map<String, TestRunStatistics> testRunStatistics) {
        if (testRuns == null || testRunStatistics == null) {
            return;
        }
        for (TestRun testRun : testRuns) {
            TestRunStatistics statistics = testRunStatistics.get(testRun.getId());
            if (statistics != null) {
                testRun.setRuntimeStatistics(statistics);
            }
        }
    }
}
