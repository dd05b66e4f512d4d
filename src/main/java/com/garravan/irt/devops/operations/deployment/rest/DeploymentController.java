package com.garravan.irt.devops.operations.deployment.rest;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcess;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcessRequest;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.process.DeploymentProcessRouter;
import com.garravan.irt.rest.dto.ResponseDto;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.boot.jackson.JacksonComponentModule;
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

import tools.jackson.databind.json.JsonMapper;

/**
 * Deployment processes of the runtime artifacts of a CPI agent of the caller's organization: a
 * process is registered under its request id in the cluster-wide map its state is kept in, run in
 * the background (DeploymentProcessRouter), read by that id and cancelled through the object
 * that runs.
 */
@Slf4j
@RestController
@RequestMapping("/api/deployment")
public class DeploymentController {

    /**
     * The map that DeploymentProcess#syncResult writes to.
     */
    static final String DEPLOYMENT_PROCESS_MAP = "deploymentProcessMap";

    private final UserSearchService userSearchService;
    private final AgentSearchService agentSearchService;
    private final TrackedObjectDao trackedObjectDao;
    private final ProducerTemplate producerTemplate;
    private final HazelcastInstance hazelcastInstance;
    private final JsonMapper processJsonMapper;
    /**
     * The process objects this node sent to run, by request id; the map above holds copies.
     */
    private final Map<String, DeploymentProcess> startedProcesses = new ConcurrentHashMap<>();

    /**
     * The process is written by its Jackson component (DeploymentProcessSerializer), which the
     * program's own JSON mapper leaves out.
     */
    public DeploymentController(UserSearchService userSearchService,
                                AgentSearchService agentSearchService,
                                TrackedObjectDao trackedObjectDao,
                                ProducerTemplate producerTemplate,
                                HazelcastInstance hazelcastInstance,
                                JacksonComponentModule jacksonComponentModule) {
        this.userSearchService = userSearchService;
        this.agentSearchService = agentSearchService;
        this.trackedObjectDao = trackedObjectDao;
        this.producerTemplate = producerTemplate;
        this.hazelcastInstance = hazelcastInstance;
        this.processJsonMapper = JsonMapper.builder().addModule(jacksonComponentModule).build();
    }

    /**
     * Starts the deployment (or undeployment) the request asks for with the agent and the tracked
     * objects it names; data is the request id of the process.
     */
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto startDeployment(@RequestBody DeploymentRequestDto deploymentRequest) {
        log.debug("POST /api/deployment. Body: {}", deploymentRequest);
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        DeploymentProcessRequest request = new DeploymentProcessRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setOrganizationId(currentUser.getOrganizationId());
        request.setCurrentUserName(currentUser.getName());
        request.setCurrentUserTechnicalId(currentUser.getTechnicalId());
        request.setBusinessData(deploymentRequest);
        DeploymentProcess process = new DeploymentProcess(request);
        // throws when the agent is not one of the caller's organization
        process.setAgent(agentSearchService.getAgentByIdAndOrganizationId(deploymentRequest.getAgentId(), currentUser.getOrganizationId()));
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(currentUser.getOrganizationId());
        criteria.setTrackedObjectIds(new ArrayList<>(deploymentRequest.getTrackedObjectIds()));
        process.setTrackedObjects(trackedObjectDao.searchByCriteria(criteria, false));
        process.logProgress(String.format("Deployment process %s of %d objects registered", deploymentRequest.getOperation(), process.getTrackedObjects().size()));
        startedProcesses.values().removeIf(DeploymentProcess::isFinished);
        startedProcesses.put(request.getRequestId(), process);
        producerTemplate.sendBody(DeploymentProcessRouter.EXECUTE_DEPLOYMENT_ENDPOINT, process);
        return ResponseDto.create().data(request.getRequestId()).message("Deployment process was successfully started");
    }

    /**
     * The state of the deployment process of the caller's organization (the agent's secrets
     * stubbed); data is the process.
     */
    @GetMapping(value = "/{processId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public String getDeploymentProcess(@PathVariable("processId") String processId) {
        log.debug("GET /api/deployment/{}", processId);
        DeploymentProcess process = hazelcastInstance.<String, DeploymentProcess>getMap(DEPLOYMENT_PROCESS_MAP).get(processId);
        if (process == null || !userSearchService.retrieveOrganizationId().equals(process.getOrganizationId())) {
            throw new ObjectNotFoundException(String.format("Couldn't find deployment process with requestId %s", processId));
        }
        Agent.replacePasswordByStub(process.getAgent());
        return processJsonMapper.writeValueAsString(ResponseDto.create().data(process));
    }

    /**
     * Cancels the running (or queued) deployment process of the caller's organization: the process
     * skips the targets it has not finished from its next target on.
     */
    @PostMapping(value = "/{processId}/cancel", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cancelDeployment(@PathVariable("processId") String processId) {
        log.debug("POST /api/deployment/{}/cancel", processId);
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        DeploymentProcess process = startedProcesses.get(processId);
        if (process == null || process.isFinished() || !currentUser.getOrganizationId().equals(process.getOrganizationId())) {
            throw new ApplicationException(String.format("Deployment process %s isn't running", processId));
        }
        process.setCancelled(true);
        process.logProgress("Deployment process cancelled by " + currentUser.getName());
        return ResponseDto.create().data(processId).message("Deployment process was cancelled");
    }
}
