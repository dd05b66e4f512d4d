package com.garravan.irt.testing.testcase.run;

import com.garravan.irt.common.model.TestRun;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * Keeps track of the systems whose receiver channels are switched to mock data while test runs
 * testing with mock data are running, so that they can be switched back afterwards.
 */
@Slf4j
@Service("beScenarioManagementService")
public class BeScenarioManagementService {

    private final Map<String, Set<String>> agentIdToMockDataTestRunIds = new ConcurrentHashMap<>();

    /**
     * Registers the mock-data test runs of the system. The receiver channels of the tested
     * scenario are not rewritten here: the test runs use the mock data configured on the test
     * object.
     */
    public void substituteBeReceiverChannelsIfNecessary(@Header("agentId") String agentId, @Body List<TestRun> testRuns) {
        Set<String> testRunIds = agentIdToMockDataTestRunIds.computeIfAbsent(agentId, key -> ConcurrentHashMap.newKeySet());
        testRuns.forEach(testRun -> testRunIds.add(testRun.getId()));
        log.info("Test runs {} of system {} test with mock data", testRunIds, agentId);
    }

    /**
     * Forgets the mock-data test runs of the system once they are done.
     */
    public void rollbackBeReceiverChannelsIfNecessary(@Header("agentId") String agentId) {
        if (agentId != null && agentIdToMockDataTestRunIds.remove(agentId) != null) {
            log.info("Mock data testing of system {} finished", agentId);
        }
    }
}
