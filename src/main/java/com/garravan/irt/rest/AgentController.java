/*
 * Serves the agent endpoints under /api/agent: search and lookups, cron next-run previews, create,
 * update, delete, configuration tests, the entity descriptor download and the decentral adapter
 * engine names. Most handlers ask UserSearchService for the current organization id and pass it to
 * the service they call, so reads and writes are scoped to the caller's organization. Save, delete
 * and entity descriptor generation also pass the current user name. The services reach
 * AbstractAgentController through the constructor. This class keeps only the configuration
 * properties and the deployment type, which several responses carry as custom properties.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.CalculateCronExpressionsNextRunRequest;
import com.garravan.irt.common.dto.response.CalculateCronExpressionsNextRunResponse;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.config.IrtConfigurationProperties;
import com.garravan.irt.config.LogonMode;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.abstract_controllers.AbstractAgentController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.agent.AgentsSearchRequestV1;
import com.garravan.irt.service.agent.AgentDeletionService;
import com.garravan.irt.service.agent.AgentManagementService;
import com.garravan.irt.service.agent.IdpService;
import com.garravan.irt.service.agent.test.AgentTester;
import com.garravan.irt.service.agent.test.ProConfigurationTester;

import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/agent")
public class AgentController extends AbstractAgentController {

    /**
     * Source of the logon mode reported by searchAgents; it is read again on each search rather
     * than copied into a field here.
     */
    private final IrtConfigurationProperties irtAppConfig;
    /**
     * Value of the irt.deployment-type property, injected once at construction and echoed as the
     * deploymentType custom property by search, the related-objects list and both single-agent
     * lookups.
     */
    private final String deploymentType;

    /**
     * All service arguments are forwarded unchanged to the parent controller; only the last two
     * are stored by this class itself.
     */
    public AgentController(
        AgentSearchService agentSearchService,
        AgentManagementService agentManagementService,
        AgentTester agentTester,
        UserSearchService userSearchService,
        AgentDeletionService agentDeletionService,
        ProConfigurationTester proConfigurationTester,
        IdpService idpService,
        IrtConfigurationProperties irtAppConfig,
        @Value("${irt.deployment-type}") String deploymentType
    ) {
        super(
            agentSearchService,
            agentManagementService,
            agentTester,
            userSearchService,
            agentDeletionService,
            proConfigurationTester,
            idpService
        );
        this.irtAppConfig = irtAppConfig;
        this.deploymentType = deploymentType;
    }

    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchAgents(
        @RequestBody AgentsSearchRequestV1 agentsRequest
    ) {
        log.debug("POST /api/agent/search, Request body: {}", agentsRequest);
        // The organization id is fetched per request and handed to toAgentSearchCriteria, which
        // builds the criteria the service searches by.
        List<Agent> agents = agentSearchService.searchByCriteria(agentsRequest.toAgentSearchCriteria(userSearchService.retrieveOrganizationId()), false);
        // Passwords of the found agents are stubbed before the list is placed in the response.
        Agent.replacePasswordByStub(agents);
        // A null logon mode is reported as a null custom property rather than being dereferenced
        // through name().
        LogonMode logonMode = irtAppConfig.getLogonMode();
        // ssoDefaultUrl comes from the JVM system property irt.sso-url, read on every call, and is
        // null when that property is not set.
        return ResponseDto.create()
            .data(agents)
            .customProperty("deploymentType", deploymentType)
            .customProperty("logonMode", logonMode != null ? logonMode.name() : null)
            .customProperty("ssoDefaultUrl", System.getProperty("irt.sso-url"));
    }

    @GetMapping(value = "/get-with-number-of-related-objects", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAgentsWithNumberOfRelatedObjects() {
        log.debug("GET /api/agent/get-with-number-of-related-objects");
        // Loads the organization's agents with their related-object counts from the service;
        // passwords are then stubbed the same way as in search.
        List<Agent> agents = agentSearchService.getWithNumberOfRelatedObjects(userSearchService.retrieveOrganizationId());
        Agent.replacePasswordByStub(agents);
        return ResponseDto.create()
            .data(agents)
            .customProperty("deploymentType", deploymentType);
    }

    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAgentById(@PathVariable("id") String agentId) {
        log.debug("GET /api/agent/{}", agentId);
        // The service method used here already returns the agent with a stubbed password, so no
        // extra replacePasswordByStub call is made.
        return ResponseDto.create()
            .data(agentSearchService.getByIdWithStubbedPassword(agentId, userSearchService.retrieveOrganizationId()))
            .customProperty("deploymentType", deploymentType);
    }

    /**
     * Computes next-run previews for up to four cron expressions, each on its own. An expression
     * that is null or empty is skipped, and its response field stays as the new response object
     * left it. For example, a request with only a polling expression fills pollingNextRun and
     * leaves the other three fields untouched. Each filled field holds whatever the IrtUtils call
     * returns for that expression.
     */
    @PostMapping(value = "/calculate-cron-expressions-next-run", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto calculateCronExpressionsNextRun(
        @RequestBody CalculateCronExpressionsNextRunRequest request
    ) {
        log.debug("POST /api/agent/calculate-cron-expressions-next-run. Request body: {}", request);
        CalculateCronExpressionsNextRunResponse response = new CalculateCronExpressionsNextRunResponse();
        if (StringUtils.isNotEmpty(request.getPollingCronExpression())) {
            response.setPollingNextRun(IrtUtils.normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage(request.getPollingCronExpression()));
        }
        if (StringUtils.isNotEmpty(request.getSynchronizationCronExpression())) {
            response.setSynchronizationNextRun(IrtUtils.normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage(request.getSynchronizationCronExpression()));
        }
        if (StringUtils.isNotEmpty(request.getMonitoredMessagesPollingCronExpression())) {
            response.setMonitoredMessagesPollingNextRun(IrtUtils.normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage(request.getMonitoredMessagesPollingCronExpression()));
        }
        if (StringUtils.isNotEmpty(request.getPartialTestCaseRunningCronExpression())) {
            response.setPartialTestCaseRunningNextRun(IrtUtils.normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage(request.getPartialTestCaseRunningCronExpression()));
        }
        return ResponseDto.create().data(response);
    }

    @GetMapping(value = "/system-id/{systemId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAgentBySystemId(@PathVariable("systemId") String systemId) {
        log.debug("GET /api/agent/system-id/{}", systemId);
        // Looks the agent up by system id instead of by internal id, still within the caller's
        // organization.
        return ResponseDto.create()
            .data(agentSearchService.getBySystemIdWithStubbedPassword(systemId, userSearchService.retrieveOrganizationId()))
            .customProperty("deploymentType", deploymentType);
    }

    @GetMapping(value = "/licensed-test-systems", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLicensedTestSystemIds() {
        log.debug("GET /api/agent/licensed-test-systems");
        // The two boolean flags are passed to getLicensedSystems as given; unlike the other
        // lookups, this response carries no deploymentType.
        return ResponseDto.create().data(
            agentSearchService.getLicensedSystems(userSearchService.retrieveOrganizationId(), true, false));
    }

    /**
     * Only callers with ROLE_IRTAdmin or ROLE_IRTAgentManager reach this handler; the success
     * message reads the system id from the request body object after save has run.
     */
    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto saveAgent(@RequestBody Agent agent) {
        log.debug("POST /api/agent Request body: {}", agent);
        // Save receives the organization id and the current user name alongside the agent from the
        // body.
        agentManagementService.save(agent, userSearchService.retrieveOrganizationId(), userSearchService.retrieveCurrentUserName());
        return ResponseDto.create().message(String.format("Agent %s was successfully created", agent.getSystemId()));
    }

    @PutMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto updateAgent(@RequestBody Agent agent) {
        log.debug("PUT /api/agent Request body: {}", agent);
        // The update work lives in the inherited doUpdateAgent; this handler only logs, delegates
        // and builds the message.
        doUpdateAgent(agent);
        return ResponseDto.create().message(String.format("Agent %s was successfully updated", agent.getSystemId()));
    }

    @PostMapping(value = "/test", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testAgents(@RequestBody List<String> agentIds) {
        log.debug("POST /api/agent/test Request body: {}", agentIds);
        return ResponseDto.create().data(
            agentTester.testAgentsConfiguration(agentIds, userSearchService.retrieveOrganizationId())
        );
    }

    @DeleteMapping(path = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteAgent(@PathVariable("id") String id) {
        log.debug("DELETE /api/agent/{}", id);
        // Deletes the agent together with its relating objects in one service call, passing the
        // organization id and the user name.
        agentDeletionService.deleteWithRelatingObjects(id, userSearchService.retrieveOrganizationId(), userSearchService.retrieveCurrentUserName());
        return ResponseDto.create().message("Agent was successfully deleted");
    }

    @PostMapping(value = "/test/results", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto getTestConfigurationResults(@RequestBody List<String> groupIds) {
        log.debug("GET /api/conf-wizard/test-config/results");
        // Results are looked up by the group ids in the body through the inherited
        // doGetTestConfigurationResults.
        return ResponseDto.create().data(doGetTestConfigurationResults(groupIds));
    }

    /**
     * Writes the generated descriptor straight to the servlet response as a downloadable
     * entity-descriptor.xml instead of returning a ResponseDto, which is why the method is void
     * and takes HttpServletResponse.
     */
    @PutMapping(path = "/{id}/entity-descriptor", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    @ResponseStatus(HttpStatus.OK)
    public void generateEntityDescriptor(@PathVariable("id") String agentId, HttpServletResponse httpServletResponse) throws Exception {
        log.debug("PUT /api/agent/{}/entity-descriptor", agentId);
        byte[] entityDescriptor = idpService.generateEntityDescriptor(
            agentId,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );
        // Headers are added before any bytes are written, because once the body is written and the
        // response committed, later headers no longer reach the client.
        httpServletResponse.addHeader(
            HttpHeaders.CONTENT_TYPE, String.format("text/plain;charset=%s", StandardCharsets.UTF_8.name())
        );
        httpServletResponse.addHeader(
            HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"entity-descriptor.xml\""
        );
        // Copies the whole byte array to the response output stream in one call; an IO failure
        // propagates through the declared Exception.
        IOUtils.write(entityDescriptor, httpServletResponse.getOutputStream());
    }

    @GetMapping(path = "/{agentId}/configured-decentral-adapter-engine-names", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getConfiguredDecentralAdapterEngineNamesForPiAgent(@PathVariable String agentId) {
        log.debug("GET /api/agent/{}/configured-decentral-adapter-engine-names", agentId);
        // Maps each decentral agent under the given parent to its adapter engine label, keeping
        // the service's order and any duplicate labels; the chain reads the deserialized
        // additional data of every agent in the list.
        List<String> adapterEngineNames = agentSearchService.getDecentralAgentsForParentAgent(
            agentId,
            userSearchService.retrieveOrganizationId(),
            false
        ).stream().map(
            agent -> agent.getDeserializedAdditionalData().getDecentralAdapterEngineSettings().getDecentralAdapterEngineLabel()
        ).collect(Collectors.toList());
        return ResponseDto.create()
            .data(adapterEngineNames);
    }

}
