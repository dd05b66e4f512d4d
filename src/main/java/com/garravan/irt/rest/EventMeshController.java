package com.garravan.irt.rest;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.monitoring.eventmesh.infrastructure.listener.EventMeshBrowser;
import com.garravan.irt.rest.publicapi.v1.dto.eventMesh.EventMeshBrowseRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.eventMesh.EventMeshBrowseResponseV1;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Event Mesh endpoints of the web client: peeks into a queue of an agent of the caller's
 * organization without consuming its messages.
 */
@Slf4j
@RestController
@RequestMapping("/api/event-mesh")
@RequiredArgsConstructor
public class EventMeshController {

    private final EventMeshBrowser eventMeshBrowser;
    private final AgentDao agentDao;
    private final UserSearchService userSearchService;

    @PostMapping(value = "/peek-messages", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public EventMeshBrowseResponseV1 peekMessages(@RequestBody EventMeshBrowseRequestV1 eventMeshBrowseRequest) {
        log.debug("POST /api/event-mesh/peek-messages. Request body: {}", eventMeshBrowseRequest);
        if (StringUtils.isBlank(eventMeshBrowseRequest.getQueueName())) {
            throw new IllegalArgumentException("queueName must be defined");
        }
        String organizationId = userSearchService.retrieveOrganizationId();
        Agent agent = agentDao.getBySystemIdAndOrganizationId(eventMeshBrowseRequest.getAgentSystemId(), organizationId, false);
        if (agent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found.", eventMeshBrowseRequest.getAgentSystemId()));
        }
        return eventMeshBrowser.peekMessages(eventMeshBrowseRequest.getQueueName(), agent.getId(), organizationId);
    }
}
