package com.garravan.irt.service.agent;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.resttemplate.RestTemplateService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates and updates agents of an organization: validates them, keeps the secrets encrypted
 * (a "SECURED" stub keeps the stored secret) and drops cached HTTP clients when the connection
 * settings change.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgentManagementService {

    private final AgentDao agentDao;
    private final RestTemplateService restTemplateService;

    /**
     * Stores a new agent in the organization. The system id must be unique in the organization.
     */
    @Transactional
    public Agent save(Agent agent, String organizationId, String currentUserName) {
        return save(agent, organizationId, currentUserName, false);
    }

    /**
     * With delayedInitialization the credentials may still be missing (they are configured in
     * later steps).
     */
    @Transactional
    public Agent save(Agent agent, String organizationId, String currentUserName, boolean delayedInitialization) {
        log.debug("#save: agent={}, organizationId={}, currentUserName={}", agent, organizationId, currentUserName);
        Agent agentToSave = Platform.API_HUB.equals(agent.getPlatform())
            ? AgentModelInitializationService.createApiHubAgent(agent)
            : agent;
        AgentValidator.validateAgent(agentToSave, delayedInitialization);
        if (agentDao.getBySystemIdAndOrganizationId(agentToSave.getSystemId(), organizationId, false) != null) {
            throw new ApplicationException(String.format("Agent with system id %s already exists", agentToSave.getSystemId()));
        }
        agentToSave.setId(UUID.randomUUID().toString());
        agentToSave.setOrganizationId(organizationId);
        AgentModelInitializationService.disableB2bFlagsIfNotIntegrationSuite(agentToSave);
        AgentModelInitializationService.addDefaultIgnoreFiles(agentToSave);
        AgentFieldsEncryptor.encryptNonStubbedPasswords(agentToSave);
        agentToSave.serializeAdditionalData();
        agentDao.insert(agentToSave, false);
        agent.setId(agentToSave.getId());
        return agentToSave;
    }

    /**
     * Saves the changed agent. The platform and system id of an existing agent can't be changed.
     */
    @Transactional
    public Agent update(Agent agent, String organizationId, String currentUserName) {
        log.debug("#update: agent={}, organizationId={}, currentUserName={}", agent, organizationId, currentUserName);
        Agent existingAgent = agentDao.getByIdAndOrganizationId(agent.getId(), organizationId, false);
        if (existingAgent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found.", agent.getId()));
        }
        if (existingAgent.getPlatform() != agent.getPlatform()) {
            throw new ApplicationException("Platform of an existing agent can't be changed");
        }
        if (!existingAgent.getSystemId().equals(agent.getSystemId())) {
            throw new ApplicationException("System id of an existing agent can't be changed");
        }
        Agent agentToSave = Platform.API_HUB.equals(agent.getPlatform())
            ? AgentModelInitializationService.createApiHubAgent(agent)
            : agent;
        agentToSave.setOrganizationId(organizationId);
        AgentValidator.validateAgent(agentToSave, false);
        AgentModelInitializationService.disableB2bFlagsIfNotIntegrationSuite(agentToSave);
        AgentFieldsEncryptor.resolveAllAgentSensitiveData(agentToSave, existingAgent);
        agentToSave.serializeAdditionalData();
        boolean credentialsChanged = AgentValidator.isNeedToSendAgentCredentialsUpdateNotification(agentToSave, existingAgent);
        agentDao.update(agentToSave, false);
        if (credentialsChanged) {
            restTemplateService.deleteRestTemplateWrappersWithAuthInterceptor(agentToSave);
            restTemplateService.deleteCsrfTokens(agentToSave);
        }
        return agentToSave;
    }
}
