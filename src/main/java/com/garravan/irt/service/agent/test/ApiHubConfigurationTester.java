/*
 * Runs one API access check for each given agent and collects the outcomes into a single
 * TestConfigurationResultV1 with one SystemEntry per agent. For every agent the loop clones the
 * API access template, tags it with a fresh run id, and replaces a masked password with the stored
 * one. It then calls testApiAccess, which builds a request context and reads the favorite
 * packages. Success, or any exception, is written onto the test entry instead of being thrown, so
 * a failing agent does not stop the agents after it.
 */
package com.garravan.irt.service.agent.test;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.Status;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.SystemEntry;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.Test;
import com.garravan.irt.sapapihub.client.SapApiHubClient;
import com.garravan.irt.sapapihub.dto.ApiPackage;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ApiHubConfigurationTester {

    private static final String API_ACCESS_TITLE = "API Access";

    private final AgentMapper agentMapper;
    private final SapApiHubClient sapApiHubClient;
    private final RequestContextCreationService requestContextCreationService;

    public ApiHubConfigurationTester(AgentMapper agentMapper, SapApiHubClient sapApiHubClient, RequestContextCreationService requestContextCreationService) {
        this.agentMapper = agentMapper;
        this.sapApiHubClient = sapApiHubClient;
        this.requestContextCreationService = requestContextCreationService;
    }

    /**
     * Template only: the loop sets status on the object returned by clone(), never on this shared
     * constant directly.
     */
    private static final Test API_ACCESS = Test.create(1, API_ACCESS_TITLE);

    public TestConfigurationResultV1 testConnectionProperties(List<Agent> agents) {

        log.debug("#testConnectionProperties(List<Agent> agents): {}", agents);

        TestConfigurationResultV1 testConfigDto = new TestConfigurationResultV1();

        for (Agent agent : agents) {

            Test[] tests = new Test[]{
                API_ACCESS.clone(),
            };

            // One random id per agent, shared by that agent's tests and its SystemEntry, so
            // results from the same run can be grouped.
            final String groupId = UUID.randomUUID().toString();
            for (Test test : tests) {
                test.setTestConfigurationRunId(groupId);
            }

            // A masked password means the stored one should be used
            if ("SECURED".equals(agent.getPassword())) {
                Agent existentAgent = agentMapper.getById(agent.getId());
                // With no stored agent for the id, the password stays the literal "SECURED" and
                // the access test runs with it. The passed-in Agent is changed in place, so the
                // caller's object holds the real password afterwards.
                if (existentAgent != null) {
                    agent.setPassword(existentAgent.getPassword());
                }
            }

            // The array holds only the API access entry, so index 0 is always that test.
            testApiAccess(tests[0], agent);

            testConfigDto.getEntries().add(new SystemEntry(agent.getSystemId(), groupId, Arrays.asList(tests)));
        }

        return testConfigDto;
    }

    private void testApiAccess(Test testEntry, Agent agent) {

        // Any exception, including one from building the request context, is caught and stored as
        // ERROR with ExceptionUtils.getMessage text (short class name plus message), so this
        // method never throws.
        try {
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            List<ApiPackage> apiPackages = sapApiHubClient.getFavoritesPackages(requestContext);
            log.debug("Agent {} Configuration Test. {} Api Hub Packages were read successfully.", agent.getSystemId(), apiPackages.size());

            testEntry.setStatus(Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing API.", agent.getSystemId(), ex);
            testEntry.setStatus(Status.ERROR);
            testEntry.setFinished(true);
            testEntry.setErrorMsg(ExceptionUtils.getMessage(ex));
        }
    }
}
