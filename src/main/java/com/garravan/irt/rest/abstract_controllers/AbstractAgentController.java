package com.garravan.irt.rest.abstract_controllers;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.agent.AgentDeletionService;
import com.garravan.irt.service.agent.AgentManagementService;
import com.garravan.irt.service.agent.IdpService;
import com.garravan.irt.service.agent.test.AgentTester;
import com.garravan.irt.service.agent.test.ProConfigurationTester;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Shared base of the internal and public agent controllers: the services both use, the update
 * of an agent and the lookup of configuration test results, always in the caller's organization.
 */
@AllArgsConstructor
public abstract class AbstractAgentController {

    protected final AgentSearchService agentSearchService;
    protected final AgentManagementService agentManagementService;
    protected final AgentTester agentTester;
    protected final UserSearchService userSearchService;
    protected final AgentDeletionService agentDeletionService;
    protected final ProConfigurationTester proConfigurationTester;
    protected final IdpService idpService;

    /**
     * Saves the changed agent in the caller's organization, recording the caller as its editor.
     */
    protected void doUpdateAgent(Agent agent) {
        agentManagementService.update(agent, userSearchService.retrieveOrganizationId(), userSearchService.retrieveCurrentUserName());
    }

    /**
     * The tests of the given test configuration runs, as far as they have got; tests of PRO
     * systems finish in the background, so clients poll this until every test is finished.
     */
    protected List<TestConfigurationResultV1.Test> doGetTestConfigurationResults(List<String> groupIds) {
        return agentTester.getTestConfigurationResults(groupIds, userSearchService.retrieveOrganizationId());
    }
}
