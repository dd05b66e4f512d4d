/*
 * Checks each agent's configuration against the API management API and, when the agent has Git
 * integration enabled, against the Git API as well. The result has one SystemEntry per agent. The
 * tests list is built in a fixed order: API access first, then Git when enabled. Later calls find
 * each test by position, so the add order and the call order must stay aligned. Before the checks
 * run, a masked password is swapped for the stored one. Every failure is captured on its test
 * entry, so one agent's error does not stop the others.
 */
package com.garravan.irt.service.agent.test;

import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.entity.ApiProxyMetaData;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.Status;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.SystemEntry;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ApiManagementConfigurationTester {

    private static final String API_ACCESS_TITLE = "API Access";
    private static final String GIT_API_CONNECTION_TITLE = "Git API connection";

    private final AgentMapper agentMapper;
    private final RequestContextCreationService requestContextCreationService;
    private final ApiProxyObjectClient apiProxyObjectClient;

    public ApiManagementConfigurationTester(AgentMapper agentMapper, RequestContextCreationService requestContextCreationService, ApiProxyObjectClient apiProxyObjectClient) {
        this.agentMapper = agentMapper;
        this.requestContextCreationService = requestContextCreationService;
        this.apiProxyObjectClient = apiProxyObjectClient;
    }

    private static final Test API_ACCESS = Test.create(1, API_ACCESS_TITLE);
    private static final Test GIT_API_CONNECTION = Test.create(2, GIT_API_CONNECTION_TITLE);

    public TestConfigurationResultV1 testConnectionProperties(List<Agent> agents) {

        log.debug("#testConnectionProperties(List<Agent> agents): {}", agents);

        TestConfigurationResultV1 testConfigDto = new TestConfigurationResultV1();

        for (Agent agent : agents) {

            // Read once and used twice, so the list shape and the later Git call always agree for
            // this agent.
            boolean gitIntegrationEnabled = agent.getDeserializedAdditionalData().isGitIntegrationEnabled();

            List<Test> tests = new ArrayList<>();
            tests.add(API_ACCESS.clone());

            if (gitIntegrationEnabled) {
                tests.add(GIT_API_CONNECTION.clone());
            }

            // Shared by all tests of this agent and by its SystemEntry, so they can be matched as
            // one run.
            final String groupId = UUID.randomUUID().toString();
            for (Test test : tests) {
                test.setTestConfigurationRunId(groupId);
            }

            // A masked password means the stored one should be used
            if ("SECURED".equals(agent.getPassword())) {
                Agent existentAgent = agentMapper.getById(agent.getId());
                // If no stored agent is found, the password remains "SECURED" and the checks use
                // it as is. The Agent from the caller's list is modified in place.
                if (existentAgent != null) {
                    agent.setPassword(existentAgent.getPassword());
                }
            }

            // Index 0 is always API access because it is added first.
            testApiAccess(tests.get(0), agent);

            if (gitIntegrationEnabled) {
                // tests.get(1) is the Git entry only because it is the second item added, and only
                // when the flag is set. Inserting another test before it would shift this index.
                GitApiConnectionTester.testGitApiConnection(tests.get(1), agent);
            }

            testConfigDto.getEntries().add(new SystemEntry(agent.getSystemId(), groupId, tests));
        }

        return testConfigDto;
    }

    private void testApiAccess(Test testEntry, Agent agent) {
        try {
            // The request context is created inside the try, so a failure while building it is
            // also recorded as ERROR.
            List<ApiProxyMetaData> apiProxyMetaData = apiProxyObjectClient.getApiObjectMetaData(
                requestContextCreationService.createRequestContext(agent)
            );
            log.debug("Agent {} Configuration Test. {} Api Proxy Metadata were read successfully.", agent.getSystemId(), apiProxyMetaData.size());

            testEntry.setStatus(Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing API.", agent.getSystemId(), ex);
            // Unlike the API Hub tester, the stored text uses the root cause, e.g. "SYS1: Error
            // while accessing API:" followed by a newline and the root exception's string form.
            String messageHeader = String.format("%s: Error while accessing API", agent.getSystemId());
            testEntry.setErrorMsg(messageHeader + ":" + "\n" + ExceptionUtils.getRootCause(ex));
            testEntry.setStatus(Status.ERROR);
            testEntry.setFinished(true);
        }
    }
}
