package com.garravan.irt.ai.application.agent;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.service.AgentSearchService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Lists the SAP CPI agents of an organization for the AI tools.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgentCapabilityService {

    private final AgentSearchService agentSearchService;

    /**
     * The CPI agents matching the given ids or system names; without filters, or when the filters
     * match nothing, all CPI agents of the organization.
     */
    public List<Agent> listAgents(List<String> agentIds, List<String> agentSystemNames, String organizationId) {
        log.debug("#listAgents agentIds={} agentSystemNames={} organizationId={}", agentIds, agentSystemNames, organizationId);
        if (CollectionUtils.isNotEmpty(agentIds) || CollectionUtils.isNotEmpty(agentSystemNames)) {
            AgentSearchCriteria filteredCriteria = new AgentSearchCriteria(organizationId);
            filteredCriteria.setPlatforms(List.of(Platform.CPI));
            if (CollectionUtils.isNotEmpty(agentIds)) {
                filteredCriteria.setAgentIds(agentIds);
            }
            if (CollectionUtils.isNotEmpty(agentSystemNames)) {
                filteredCriteria.setAgentSystemIds(agentSystemNames);
            }
            List<Agent> filteredAgents = agentSearchService.searchByCriteria(filteredCriteria, false);
            if (!filteredAgents.isEmpty()) {
                return filteredAgents;
            }
            log.debug("#listAgents filters matched nothing, falling back to all CPI agents");
        }

        AgentSearchCriteria allCriteria = new AgentSearchCriteria(organizationId);
        allCriteria.setPlatforms(List.of(Platform.CPI));
        return agentSearchService.searchByCriteria(allCriteria, false);
    }
}
