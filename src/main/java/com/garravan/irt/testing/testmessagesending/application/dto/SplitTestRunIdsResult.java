package com.garravan.irt.testing.testmessagesending.application.dto;

import com.garravan.irt.common.model.TestRun;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Test runs to send, grouped by the id of the system (agent) their messages go to; the runs that
 * test with mock data are also kept apart, because their receiver channels are substituted first.
 */
@Getter
@ToString
public class SplitTestRunIdsResult implements Serializable {

    private final Map<String, List<String>> agentIdToTestRunIds = new LinkedHashMap<>();
    private final Map<String, List<TestRun>> agentIdToTestRunsRelatedToBeWithMockDataTesting = new LinkedHashMap<>();
}
