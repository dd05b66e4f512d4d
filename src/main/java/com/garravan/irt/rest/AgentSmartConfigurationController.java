/*
 * Drives step-by-step agent setup: create an agent from minimal input, configure its public API,
 * iflow messages API or web API access, and create a sample composite landscape. Each handler is
 * restricted to ROLE_IRTAdmin or ROLE_IRTAgentManager and passes the caller's organization id, and
 * sometimes the user email, to AgentSmartConfigurationService. The public and web API steps check
 * the connection right after configuring it. On a failed check they make RestTemplateService
 * delete that agent's rest template wrappers and CSRF tokens, then raise an ApplicationException
 * with the tester's message. Agents returned to the client have their passwords stubbed first.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.smartagentcreation.CreateAgentWithMinimalConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.IflowMessageApiConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.PublicApiConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.WebApiConfigurationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.agent.AgentSmartConfigurationService;
import com.garravan.irt.service.agent.test.cpi.CloudIntegrationPublicApiConnectionTester;
import com.garravan.irt.service.agent.test.cpi.CloudIntegrationWebApiConnectionTester;
import com.garravan.irt.service.resttemplate.RestTemplateService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/agent-smart-configuration")
@RequiredArgsConstructor
public class AgentSmartConfigurationController {

    private final AgentSmartConfigurationService agentSmartConfigurationService;
    private final CloudIntegrationWebApiConnectionTester cloudIntegrationWebApiConnectionTester;
    private final CloudIntegrationPublicApiConnectionTester cloudIntegrationPublicApiConnectionTester;
    /**
     * Used only to delete an agent's rest template wrappers with auth interceptor and its CSRF
     * tokens after a failed connection check.
     */
    private final RestTemplateService restTemplateService;
    private final UserSearchService userSearchService;

    @PostMapping(path = "/create", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto createAgent(@RequestBody CreateAgentWithMinimalConfigurationRequest request) {
        log.debug("POST /api/agent-smart-configuration/create. Request body: {}", request);
        // Unlike AgentController, creation records the current user's email rather than the user
        // name.
        Agent agent = agentSmartConfigurationService.createAgent(request, userSearchService.retrieveOrganizationId(), userSearchService.retrieveCurrentUserEmail());
        // The created agent is returned as data, so its password is stubbed first.
        Agent.replacePasswordByStub(agent);
        return ResponseDto.create()
            .data(agent)
            .message(String.format("Agent %s is successfully created", agent.getSystemId()));
    }

    @PostMapping(path = "/public-api-configuration", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto configurePublicApiAccess(@RequestBody PublicApiConfigurationRequest request) {
        log.debug("POST /api/agent-smart-configuration/public-api-configuration. Request body: {}", request);
        Agent agent = agentSmartConfigurationService.configurePublicApi(request, userSearchService.retrieveOrganizationId());
        // An empty Test entry is filled in by the tester; the controller reads only its status and
        // error message afterwards.
        TestConfigurationResultV1.Test testEntry = new TestConfigurationResultV1.Test();
        cloudIntegrationPublicApiConnectionTester.testPublicApiAccess(testEntry, agent);
        // SUCCESS.equals(status) treats a null status as a failure too, so cleanup and the
        // exception also happen when the tester sets no status.
        if (!TestConfigurationResultV1.Status.SUCCESS.equals(testEntry.getStatus())) {
            // The agent's rest template wrappers and CSRF tokens are removed before throwing, so
            // they are discarded whenever the check fails.
            restTemplateService.deleteRestTemplateWrappersWithAuthInterceptor(agent);
            restTemplateService.deleteCsrfTokens(agent);
            // The tester's error message becomes the ApplicationException message; the password
            // stubbing below is not reached on this path.
            throw new ApplicationException(testEntry.getErrorMsg());
        }
        Agent.replacePasswordByStub(agent);
        return ResponseDto.create()
            .data(agent)
            .message("Public API connection is successfully checked");
    }

    @PostMapping(path = "/iflow-messages-api-configuration", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto configureIflowMessagesApiAccess(@RequestBody IflowMessageApiConfigurationRequest request) {
        log.debug("POST /api/agent-smart-configuration/iflow-messages-api-configuration. Request body: {}", request);
        // No connection check follows this configuration; the response message tells the user it
        // will be exercised during test runs.
        Agent agent = agentSmartConfigurationService.configureIflowMessagesApi(request, userSearchService.retrieveOrganizationId());
        Agent.replacePasswordByStub(agent);
        return ResponseDto.create()
            .data(agent)
            .message("IFlow Message API is configured. You will be able to check it yourself during running tests.");
    }

    @PostMapping(path = "/web-api-configuration", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto configureWebApiAccess(@RequestBody WebApiConfigurationRequest request) {
        log.debug("POST /api/agent-smart-configuration/web-api-configuration. Request body: {}", request);
        Agent agent = agentSmartConfigurationService.configureWebApi(request, userSearchService.retrieveOrganizationId(), userSearchService.retrieveCurrentUserEmail());
        TestConfigurationResultV1.Test testEntry = new TestConfigurationResultV1.Test();
        // Same check-then-clean-up sequence as the public API endpoint, using the web API tester
        // instead.
        cloudIntegrationWebApiConnectionTester.testWebApiAccess(testEntry, agent);
        if (!TestConfigurationResultV1.Status.SUCCESS.equals(testEntry.getStatus())) {
            restTemplateService.deleteRestTemplateWrappersWithAuthInterceptor(agent);
            restTemplateService.deleteCsrfTokens(agent);
            throw new ApplicationException(testEntry.getErrorMsg());
        }
        Agent.replacePasswordByStub(agent);
        return ResponseDto.create()
            .data(agent)
            .message("Web API connection is successfully checked");
    }

    @PostMapping(path = "/{agentId}/sample-composite-landscape", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto createSampleCompositeLandscape(@PathVariable("agentId") String agentId) {
        log.debug("POST /api/agent-smart-configuration/{}/sample-composite-landscape", agentId);
        // Only the landscape name reaches the response, inside the message; the landscape itself
        // is not returned as data.
        CompositeLandscape compositeLandscape = agentSmartConfigurationService.createSampleCompositeLandscape(agentId, userSearchService.retrieveOrganizationId(), userSearchService.retrieveCurrentUserEmail());
        return ResponseDto.create()
            .message(String.format("Composite Landscape %s is successfully created", compositeLandscape.getName()));
    }
}
