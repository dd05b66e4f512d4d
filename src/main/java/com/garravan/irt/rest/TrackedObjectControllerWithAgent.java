package com.garravan.irt.rest;

import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.hazelcast.core.HazelcastInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Tracked object endpoints of one agent of the caller's organization: starting a synchronization
 * with the agent and reading the state of a running one. A synchronization runs in the background
 * (Camel synchronization routes); the response carries its result id to poll.
 */
@Slf4j
@RestController
@RequestMapping("/api/ctt/agent/{agentId}")
public class TrackedObjectControllerWithAgent extends TrackedObjectAbstractController {

    private final AgentSearchService agentSearchService;
    private final ProducerTemplate producerTemplate;
    private final HazelcastInstance hazelcastInstance;

    public TrackedObjectControllerWithAgent(UserSearchService userSearchService,
                                            UserDao userDao,
                                            AgentSearchService agentSearchService,
                                            ProducerTemplate producerTemplate,
                                            HazelcastInstance hazelcastInstance) {
        super(userSearchService, userDao);
        this.agentSearchService = agentSearchService;
        this.producerTemplate = producerTemplate;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Starts a synchronization of the agent with the registries, types and flags of the request;
     * agent and organization always come from the path and the caller.
     */
    @PostMapping(value = "/sync", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto synchronizeWithAgent(
        @PathVariable("agentId") String agentId,
        @RequestBody CttSynchronizationRequest cttSynchronizationRequest
    ) {
        log.debug("POST /api/ctt/agent/{}/sync. Request body: {}", agentId, cttSynchronizationRequest);
        CttSynchronizationResult cttSynchronizationResult = startSynchronization(agentId, cttSynchronizationRequest);
        return ResponseDto.create()
            .data(cttSynchronizationResult)
            .message("Synchronization was successfully started");
    }

    /**
     * Synchronizes only the given Cloud Integration objects (by name and type) of the agent.
     */
    @PostMapping(value = "/sync-by-cpi-object-names", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto synchronizeByCpiObjectNames(
        @PathVariable("agentId") String agentId,
        @RequestBody List<TrackedObject> trackedObjects,
        @RequestParam(value = "synchronizeForcibly", required = false) boolean synchronizeForcibly
    ) {
        log.debug("POST /api/ctt/agent/{}/sync-by-cpi-object-names?synchronizeForcibly={}. Request body: {}", agentId, synchronizeForcibly, trackedObjects);
        if (trackedObjects == null || trackedObjects.isEmpty()) {
            throw new ApplicationException("No objects to synchronize were found");
        }
        CttSynchronizationRequest cttSynchronizationRequest = CttSynchronizationRequest.createCpiRequestByRegistryFilter(Set.of(RegistryType.CLOUD_INTEGRATION));
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        for (TrackedObject trackedObject : trackedObjects) {
            filter.addTrackedObjectName(trackedObject.getName(), trackedObject.getObjectType());
            // The other objects are found through their packages, which the run must name too.
            if (trackedObject.getObjectType() != TrackedObjectType.PACKAGE && trackedObject.getSwcName() != null) {
                filter.addTrackedObjectName(trackedObject.getSwcName(), TrackedObjectType.PACKAGE);
            }
        }
        cttSynchronizationRequest.setTrackedObjectsSynchronizationFilter(filter);
        cttSynchronizationRequest.setSynchronizeTrackedObjectsForcibly(synchronizeForcibly);
        CttSynchronizationResult cttSynchronizationResult = startSynchronization(agentId, cttSynchronizationRequest);
        return ResponseDto.create()
            .data(cttSynchronizationResult)
            .message("Synchronization was successfully started");
    }

    @GetMapping(value = "/sync/{synchronizationId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSynchronizationResult(
        @PathVariable("agentId") String agentId,
        @PathVariable("synchronizationId") String synchronizationId
    ) {
        log.debug("GET /api/ctt/agent/{}/sync/{}", agentId, synchronizationId);
        String organizationId = userSearchService.retrieveOrganizationId();
        CttSynchronizationResult cttSynchronizationResult = hazelcastInstance
            .<String, CttSynchronizationResult>getMap(TrackedObjectsSynchronizationProcessManager.CTT_AGENT_SYNCHRONIZATION_RESULTS_MAP)
            .get(synchronizationId);
        if (cttSynchronizationResult == null
            || !organizationId.equals(cttSynchronizationResult.getOrganizationId())
            || !agentId.equals(cttSynchronizationResult.getAgentId())) {
            throw new ObjectNotFoundException(String.format("Synchronization result %s was not found", synchronizationId));
        }
        return ResponseDto.create().data(cttSynchronizationResult);
    }

    /**
     * Hands the request to the synchronization routes and returns the result they registered
     * (a synchronization already running for the agent is joined).
     */
    private CttSynchronizationResult startSynchronization(String agentId, CttSynchronizationRequest cttSynchronizationRequest) {
        String organizationId = userSearchService.retrieveOrganizationId();
        // throws when the agent is not one of the caller's organization
        agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId);
        cttSynchronizationRequest.setAgentId(agentId);
        cttSynchronizationRequest.setOrganizationId(organizationId);

        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", agentId);
        headers.put("organizationId", organizationId);
        headers.put("synchronizationRequest", cttSynchronizationRequest);
        Object result = producerTemplate.requestBodyAndHeaders(
            Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, null, headers
        );
        if (result instanceof CttSynchronizationResult cttSynchronizationResult) {
            return cttSynchronizationResult;
        }
        CttSynchronizationResult startedResult = new CttSynchronizationResult(cttSynchronizationRequest, organizationId);
        startedResult.setAgentId(agentId);
        return startedResult;
    }
}
