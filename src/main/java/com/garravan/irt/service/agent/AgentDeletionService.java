package com.garravan.irt.service.agent;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;
import com.garravan.irt.service.resttemplate.RestTemplateService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Deletes an agent of an organization together with the tracked objects and their related
 * objects synchronized from it.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgentDeletionService {

    private final AgentDao agentDao;
    private final TrackedObjectDeletionService trackedObjectDeletionService;
    private final RestTemplateService restTemplateService;

    @Transactional
    public void deleteWithRelatingObjects(String agentId, String organizationId, String currentUserName) {
        log.info("#deleteWithRelatingObjects: agentId={}, organizationId={}, currentUserName={}", agentId, organizationId, currentUserName);
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, false);
        if (agent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found.", agentId));
        }
        trackedObjectDeletionService.deleteWithRelatingObjectsByAgentId(agentId, organizationId);
        agentDao.deleteByIdAndOrganizationId(agentId, organizationId, false);
        restTemplateService.deleteRestTemplateWrappersWithAuthInterceptor(agent);
        restTemplateService.deleteCsrfTokens(agent);
    }
}
