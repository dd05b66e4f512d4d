/*
 * Exposes the versioned public agent endpoints under /api/v1/agent, each guarded by an agent:read
 * or agent:manage authority. Search, get and test calls go to the injected AgentController, unwrap
 * the data from its ResponseDto and map each Agent to the public AgentV1 shape. Update and
 * test-result lookups use helpers inherited from AbstractAgentController, which is built from the
 * same services passed to super. An IllegalArgumentException thrown by a handler of this
 * controller becomes a 400 with a ResponseDto body.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.AgentController;
import com.garravan.irt.rest.abstract_controllers.AbstractAgentController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.agent.AgentUpdateRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.agent.AgentUpdateResponseV1;
import com.garravan.irt.rest.publicapi.v1.dto.agent.AgentV1;
import com.garravan.irt.rest.publicapi.v1.dto.agent.AgentsSearchRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.agent.AgentDeletionService;
import com.garravan.irt.service.agent.AgentManagementService;
import com.garravan.irt.service.agent.IdpService;
import com.garravan.irt.service.agent.test.AgentTester;
import com.garravan.irt.service.agent.test.ProConfigurationTester;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Slf4j
@Tag(name = "agents")
@RequestMapping("/api/v1/agent")
public class AgentControllerV1 extends AbstractAgentController {

    /**
     * Internal agent controller whose responses the V1 search, get and test endpoints reuse; the
     * casts below depend on the data types it puts into ResponseDto.
     */
    private final AgentController agentController;

    public AgentControllerV1(
        AgentSearchService agentSearchService,
        AgentManagementService agentManagementService,
        AgentTester agentTester,
        UserSearchService userSearchService,
        AgentDeletionService agentDeletionService,
        ProConfigurationTester proConfigurationTester,
        IdpService idpService,
        AgentController agentController
    ) {
        super(agentSearchService, agentManagementService, agentTester, userSearchService,
            agentDeletionService, proConfigurationTester, idpService);
        this.agentController = agentController;
    }

    @Operation(summary = "Update agent", description = "Updates an existing agent. The update is partial: fields that are omitted or null keep their current values. Secret fields are returned as the stub value 'SECURED'; sending the stub back (or omitting the field) keeps the stored secret.")
    @PreAuthorize("hasAuthority('agent:manage')")
    @PutMapping(
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Agent was updated")
    })
    public AgentUpdateResponseV1 updateAgent(@RequestBody AgentUpdateRequestV1 agentUpdateRequestV1) {
        log.debug("PUT /api/v1/agent. Request body: {}", agentUpdateRequestV1);
        // Validation runs before the lookup, so a rejected request never reaches storage; if it
        // throws IllegalArgumentException, the handler at the bottom of this class answers 400.
        agentUpdateRequestV1.validate();
        // The lookup is keyed by both the agent id and the caller's organization id; a null result
        // ends the request with ObjectNotFoundException.
        Agent agent = agentSearchService.getByIdWithStubbedPassword(
            agentUpdateRequestV1.getId(),
            userSearchService.retrieveOrganizationId()
        );
        if (agent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found.", agentUpdateRequestV1.getId()));
        }
        // Merging onto the loaded agent is what makes the update partial: fields the request omits
        // keep the values just read. The merged agent is then handed to the inherited
        // doUpdateAgent.
        agentUpdateRequestV1.mergeIntoAgent(agent);

        doUpdateAgent(agent);

        // Only the agent id is returned, not the updated agent.
        return AgentUpdateResponseV1.create(agent.getId());
    }

    @Operation(summary = "Search agents")
    @PreAuthorize("hasAuthority('agent:read')")
    @PostMapping(
        value = "/search",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public List<AgentV1> searchAgents(
        @RequestBody AgentsSearchRequestV1 agentsRequest
    ) {
        ResponseDto responseDto = agentController.searchAgents(agentsRequest);
        // The cast is unchecked, so a list holding something other than Agent fails with
        // ClassCastException only inside the loop below.
        List<Agent> agents = (List<Agent>) responseDto.getData();
        List<AgentV1> agentV1List = new ArrayList<>();

        // An empty search result yields an empty JSON array.
        for (Agent agent : agents) {
            agentV1List.add(AgentV1.createFromAgent(agent));
        }
        return agentV1List;
    }

    @Operation(summary = "Get agent by id")
    @PreAuthorize("hasAuthority('agent:read')")
    @GetMapping(
        value = "/{id}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public AgentV1 getAgentById(@PathVariable("id") String agentId) {
        ResponseDto responseDto = agentController.getAgentById(agentId);
        // Unwraps the Agent from the internal response before mapping it to AgentV1.
        Agent agent = (Agent) responseDto.getData();

        return AgentV1.createFromAgent(agent);
    }

    @Operation(summary = "Get agent by system id")
    @PreAuthorize("hasAuthority('agent:read')")
    @GetMapping(
        value = "/system-id/{systemId}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public AgentV1 getAgentBySystemId(@PathVariable("systemId") String systemId) {
        // Same unwrapping as getAgentById, keyed by system id instead of agent id.
        ResponseDto responseDto = agentController.getAgentBySystemId(systemId);
        Agent agent = (Agent) responseDto.getData();

        return AgentV1.createFromAgent(agent);
    }

    @Operation(summary = "Test configuration")
    @PreAuthorize("hasAuthority('agent:read')")
    @PostMapping(
        value = "/test",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public TestConfigurationResultV1 testAgents(@RequestBody List<String> agentIds) {
        // The cast assumes AgentController.testAgents already puts the V1 result type into its
        // response data.
        return (TestConfigurationResultV1) agentController.testAgents(agentIds).getData();
    }

    @Operation(summary = "Get test configuration results")
    @PreAuthorize("hasAuthority('agent:read')")
    @PostMapping(
        value = "/test/results",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public List<TestConfigurationResultV1.Test> getTestConfigurationResults(
        @Parameter(description = "Test Configuration Run Id") @RequestBody List<String> groupIds
    ) {
        log.debug("POST /api/v1/agent/test/results. Request body: {}", groupIds);
        // The run ids arrive in a POST body rather than the path, so several runs can be queried
        // in one call; the lookup itself is inherited from AbstractAgentController.
        return doGetTestConfigurationResults(groupIds);
    }

    /**
     * Handles only exceptions thrown by this controller's handlers. The exception's simple class
     * name becomes errorType, and its message is passed to the client unchanged.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ResponseDto handleIllegalArgumentException(IllegalArgumentException ex) {
        log.warn("IllegalArgumentException in the public agent controller (treated as a bad request): {}", ex.getMessage());
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }

}
