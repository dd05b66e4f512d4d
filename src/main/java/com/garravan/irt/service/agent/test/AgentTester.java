package com.garravan.irt.service.agent.test;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.SystemEntry;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Runs the configuration test of agents with the tester of each agent's platform and keeps the
 * tests of each run (by test configuration run id) so that their results can be read again.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgentTester {

    /**
     * Runs kept at most; the oldest are dropped first.
     */
    private static final int MAX_KEPT_RUNS = 1000;

    private final AgentSearchService agentSearchService;
    private final CpiConfigurationTester cpiConfigurationTester;
    private final ApiManagementConfigurationTester apiManagementConfigurationTester;
    private final ApiHubConfigurationTester apiHubConfigurationTester;
    private final ProConfigurationTester proConfigurationTester;

    private final Map<String, TestRun> testRuns = new ConcurrentHashMap<>();

    /**
     * Tests the given agents of the organization; ids of other organizations are ignored.
     */
    public TestConfigurationResultV1 testAgentsConfiguration(List<String> agentIds, String organizationId) {
        log.debug("#testAgentsConfiguration: agentIds={}, organizationId={}", agentIds, organizationId);
        TestConfigurationResultV1 result = new TestConfigurationResultV1();
        if (CollectionUtils.isEmpty(agentIds)) {
            return result;
        }
        List<Agent> agents = agentSearchService.searchByCriteria(
            AgentSearchCriteria.builder(organizationId).agentIds(agentIds).build(), false
        );
        for (Agent agent : agents) {
            TestConfigurationResultV1 agentResult = testAgent(agent);
            for (SystemEntry entry : agentResult.getEntries()) {
                rememberRun(entry, organizationId);
                result.getEntries().add(entry);
            }
        }
        return result;
    }

    /**
     * The tests of the given runs of the organization, in the order of the run ids; unknown runs
     * are skipped.
     */
    public List<Test> getTestConfigurationResults(List<String> groupIds, String organizationId) {
        List<Test> tests = new ArrayList<>();
        if (groupIds == null) {
            return tests;
        }
        for (String groupId : groupIds) {
            TestRun testRun = testRuns.get(groupId);
            if (testRun != null && testRun.organizationId().equals(organizationId)) {
                tests.addAll(testRun.tests());
            }
        }
        return tests;
    }

    private TestConfigurationResultV1 testAgent(Agent agent) {
        List<Agent> agents = Collections.singletonList(agent);
        Platform platform = agent.getPlatform();
        if (platform == null) {
            return new TestConfigurationResultV1();
        }
        return switch (platform) {
            case CPI -> cpiConfigurationTester.testConnectionProperties(agents);
            case PRO -> proConfigurationTester.testConnectionProperties(agents);
            case API_MANAGEMENT -> apiManagementConfigurationTester.testConnectionProperties(agents);
            case API_HUB -> apiHubConfigurationTester.testConnectionProperties(agents);
        };
    }

    private void rememberRun(SystemEntry entry, String organizationId) {
        if (testRuns.size() >= MAX_KEPT_RUNS) {
            testRuns.entrySet().stream()
                .min((first, second) -> Long.compare(first.getValue().createdAt(), second.getValue().createdAt()))
                .ifPresent(oldest -> testRuns.remove(oldest.getKey()));
        }
        testRuns.put(entry.getGroupId(), new TestRun(organizationId, entry.getTests(), System.currentTimeMillis()));
    }

    private record TestRun(String organizationId, List<Test> tests, long createdAt) {
    }
}
