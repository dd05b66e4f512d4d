package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IrtLicenseDao;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.camel.Body;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Finds agents (the connected systems) of an organization, and the systems its licence items
 * cover.
 */
@Service
@RequiredArgsConstructor
public class AgentSearchService {

    private final AgentDao agentDao;
    private final IrtLicenseDao irtLicenseDao;

    public List<Agent> searchByCriteria(AgentSearchCriteria agentSearchCriteria, boolean batchMode) {
        return agentDao.searchByCriteria(agentSearchCriteria, batchMode);
    }

    /**
     * The agent with the id, whatever its organization; null when it does not exist. The
     * synchronization route resolves the agent of a request with it; @Body makes Camel choose
     * this method over the three-argument one of the same name.
     */
    public Agent getById(@Body String agentId) {
        return agentDao.getById(agentId, false);
    }

    /**
     * Null when the agent does not exist in the organization.
     */
    public Agent getById(String agentId, String organizationId, boolean batchMode) {
        return agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
    }

    public Agent getAgentByIdAndOrganizationId(String agentId, String organizationId) {
        return getAgentByIdAndOrganizationId(agentId, organizationId, false);
    }

    /**
     * Throws when the agent does not exist in the organization.
     */
    public Agent getAgentByIdAndOrganizationId(String agentId, String organizationId, boolean batchMode) {
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (agent == null) {
            throw new ApplicationDaoException(String.format("Can't find agent with id %s", agentId));
        }
        return agent;
    }

    /**
     * Checks that the agent belongs to the organization, and throws if it does not.
     */
    public Agent retrieveAgentIfBelongsToOrganization(String agentId, String organizationId) {
        return getAgentByIdAndOrganizationId(agentId, organizationId, false);
    }

    /**
     * The system ids the organization's stored licence items are issued for.
     */
    public List<String> getPersistedLicensedSystemIds(String organizationId, boolean onlyActiveItems, boolean batchMode) {
        return irtLicenseDao.selectLicensedSystemIds(organizationId, onlyActiveItems, batchMode);
    }

    /**
     * The agents whose system is covered by a stored, active licence item; with onlyTestSystems,
     * only those of the platforms integration objects can be tested on.
     */
    public List<Agent> getLicensedSystems(String organizationId, boolean onlyTestSystems, boolean batchMode) {
        List<String> licensedSystemIds = getPersistedLicensedSystemIds(organizationId, true, batchMode);
        if (CollectionUtils.isEmpty(licensedSystemIds)) {
            return new ArrayList<>();
        }
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentSystemIds(licensedSystemIds);
        if (onlyTestSystems) {
            agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
        }
        return agentDao.searchByCriteria(agentSearchCriteria, batchMode);
    }

    /**
     * The agent of the organization with its secrets replaced by the stub, for handing out; throws
     * when the agent does not exist in the organization.
     */
    public Agent getByIdWithStubbedPassword(String agentId, String organizationId) {
        Agent agent = getAgentByIdAndOrganizationId(agentId, organizationId, false);
        Agent.replacePasswordByStub(agent);
        return agent;
    }

    /**
     * The agent of the organization with this system id, with its secrets replaced by the stub;
     * throws when there is none.
     */
    public Agent getBySystemIdWithStubbedPassword(String systemId, String organizationId) {
        Agent agent = agentDao.getBySystemIdAndOrganizationId(systemId, organizationId, false);
        if (agent == null) {
            throw new ApplicationDaoException(String.format("Can't find agent with system id %s", systemId));
        }
        Agent.replacePasswordByStub(agent);
        return agent;
    }

    /**
     * The agents of the organization for the overview that lists them with their related objects;
     * the relations themselves are counted by the callers that show them.
     */
    public List<Agent> getWithNumberOfRelatedObjects(String organizationId) {
        return agentDao.searchByCriteria(new AgentSearchCriteria(organizationId), false);
    }

    /**
     * The decentral adapter engines configured for the PI system of the parent agent: the other
     * agents of the same system that are marked as decentral adapter engines and carry their
     * settings.
     */
    public List<Agent> getDecentralAgentsForParentAgent(String parentAgentId, String organizationId, boolean batchMode) {
        Agent parentAgent = getAgentByIdAndOrganizationId(parentAgentId, organizationId, batchMode);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentSystemIds(new ArrayList<>(List.of(parentAgent.getSystemId())));
        List<Agent> decentralAgents = new ArrayList<>();
        for (Agent agent : agentDao.searchByCriteria(agentSearchCriteria, batchMode)) {
            Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
            if (agent.getId().equals(parentAgentId) || !additionalData.isDecentralAdapterEngine()
                || additionalData.getDecentralAdapterEngineSettings() == null) {
                continue;
            }
            decentralAgents.add(agent);
        }
        return decentralAgents;
    }
}
