package com.garravan.irt.testing.rest;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.api.scenariopreparation.pi.ScenarioPreparationRequest;
import com.garravan.irt.testing.scenariopreparation.IntegrationScenarioPreparationRoute;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Scenario preparations (module updates of the scenarios of PI/PO integration objects) requested
 * by a user of the caller's organization: started through IntegrationScenarioPreparationRoute,
 * their result kept under the request id in the cluster-wide map the preparation writes to.
 */
@Slf4j
@RestController
@RequestMapping("/api/scenario-preparation")
@RequiredArgsConstructor
public class ScenarioPreparationController {

    static final String SCENARIO_PREPARATION_RESULT_MAP = "scenarioPreparationResultMap";

    private final UserSearchService userSearchService;
    private final ProducerTemplate producerTemplate;
    private final HazelcastInstance hazelcastInstance;

    /**
     * Starts the preparation of the requested scenarios as a manual request; data is its request
     * id.
     */
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto startScenarioPreparation(@RequestBody ScenarioPreparationRequest scenarioPreparationRequest) {
        log.debug("POST /api/scenario-preparation. Body: {}", scenarioPreparationRequest);
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", userSearchService.retrieveOrganizationId());
        headers.put("executedBy", userSearchService.retrieveCurrentUserName());
        headers.put("manualRequest", true);
        headers.put("batchMode", false);
        producerTemplate.sendBodyAndHeaders(IntegrationScenarioPreparationRoute.START_SCENARIO_PREPARATION_ENDPOINT, scenarioPreparationRequest, headers);
        return ResponseDto.create().data(requestId).message("Scenario preparation was successfully started");
    }

    /**
     * The result of the preparation of the caller's organization (the agents' secrets stubbed);
     * data is the result.
     */
    @GetMapping(value = "/{requestId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getScenarioPreparationResult(@PathVariable("requestId") String requestId) {
        log.debug("GET /api/scenario-preparation/{}", requestId);
        ScenarioPreparationResult result = hazelcastInstance.<String, ScenarioPreparationResult>getMap(SCENARIO_PREPARATION_RESULT_MAP).get(requestId);
        if (result == null || !userSearchService.retrieveOrganizationId().equals(result.getOrganizationId())) {
            throw new ObjectNotFoundException(String.format("Scenario preparation %s was not found", requestId));
        }
        Agent.replacePasswordByStub(new ArrayList<>(result.getAgentIdToAgent().values()));
        return ResponseDto.create().data(result);
    }
}
