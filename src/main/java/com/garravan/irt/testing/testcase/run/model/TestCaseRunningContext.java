package com.garravan.irt.testing.testcase.run.model;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What the preparation of a test run found and decided: the test cases to run, the test systems
 * (agents) and test objects (integration objects) they run on, the test objects per test case (an
 * empty list when the test case can't run), and the errors and warnings gathered on the way.
 */
@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
public class TestCaseRunningContext {

    @ToString.Include
    private final String organizationId;
    private boolean activateChangeList;
    private List<String> integrationObjectIdsWithPassword = new ArrayList<>();
    private TestCaseType testCaseType;
    private Map<String, TestCase> testCaseMap = new HashMap<>();
    private Map<String, Agent> agentMap = new HashMap<>();
    private Map<String, IntegrationObject> integrationObjectMap = new HashMap<>();
    @ToString.Include
    private Map<String, List<String>> testCaseIdToTestIntegrationObjectIdsMap = new HashMap<>();
    private Map<String, Map<String, List<String>>> testingTemplateIdToTestCaseIdToTestObjectIdsMap = new HashMap<>();
    private List<String> testCaseIdsWhichShouldBeRun;
    private TestingTemplate linkedTestingTemplate;
    private TestingTemplateRun linkedTestingTemplateRun;
    @ToString.Include
    private List<String> errorMessages = new ArrayList<>();
    @ToString.Include
    private List<String> warningMessages = new ArrayList<>();
    @ToString.Include
    private boolean fatalErrorExists;

    public TestCaseRunningContext(String organizationId) {
        this.organizationId = organizationId;
    }
}
