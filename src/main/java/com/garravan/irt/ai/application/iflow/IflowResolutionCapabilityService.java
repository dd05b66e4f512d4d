package com.garravan.irt.ai.application.iflow;

import com.garravan.irt.ai.domain.iflow.IflowResolutionResult;
import com.garravan.irt.ai.domain.iflow.NameSuggestion;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Resolves an iFlow given by tracked object id or by name (optionally scoped by agent system name)
 * to one tracked object id, or tells why it cannot: nothing found, or several candidates.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowResolutionCapabilityService {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final AgentSearchService agentSearchService;

    public IflowResolutionResult resolve(String iflowId, String iflowName, String agentSystemName, String organizationId) {
        log.debug("#resolve iflowId={} iflowName={} agentSystemName={} organizationId={}", iflowId, iflowName, agentSystemName, organizationId);
        if (StringUtils.isNotBlank(iflowId)) {
            TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(iflowId, organizationId, false);
            if (trackedObject == null || trackedObject.getObjectType() != TrackedObjectType.CPI_IFLOW) {
                return IflowResolutionResult.notFound();
            }
            return IflowResolutionResult.resolved(trackedObject.getId());
        }
        if (StringUtils.isBlank(iflowName)) {
            return IflowResolutionResult.invalidInput();
        }

        Map<String, String> agentIdToSystemId = resolveAgents(agentSystemName, organizationId);
        if (agentIdToSystemId.isEmpty()) {
            return IflowResolutionResult.notFound();
        }

        List<TrackedObject> matches = new ArrayList<>();
        for (String agentId : agentIdToSystemId.keySet()) {
            TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
            criteria.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
            criteria.setIsDeleted(false);
            criteria.setIsLastObjects(true);
            criteria.setAgentId(agentId);
            criteria.setObjectNames(List.of(iflowName));
            matches.addAll(trackedObjectSearchService.searchByCriteria(criteria, false, false));
        }

        // Exact name matches win over partial ones, so "Orders" is not ambiguous next to
        // "Orders_Replication".
        List<TrackedObject> exactMatches = matches.stream()
            .filter(trackedObject -> iflowName.equalsIgnoreCase(trackedObject.getName())
                || iflowName.equalsIgnoreCase(trackedObject.getDisplayedName()))
            .toList();
        List<TrackedObject> candidates = exactMatches.isEmpty() ? matches : exactMatches;

        if (candidates.isEmpty()) {
            return IflowResolutionResult.notFound();
        }
        if (candidates.size() == 1) {
            return IflowResolutionResult.resolved(candidates.getFirst().getId());
        }
        List<NameSuggestion> suggestions = candidates.stream()
            .map(trackedObject -> NameSuggestion.builder()
                .id(trackedObject.getId())
                .name(trackedObject.getName())
                .packageName(trackedObject.getSwcName())
                .agentId(trackedObject.getAgentId())
                .agentSystemName(agentIdToSystemId.get(trackedObject.getAgentId()))
                .build())
            .toList();
        return IflowResolutionResult.disambiguationRequired(suggestions);
    }

    /**
     * The CPI agents of the organization, or only the one with the given system name when it
     * exists.
     */
    private Map<String, String> resolveAgents(String agentSystemName, String organizationId) {
        AgentSearchCriteria criteria = new AgentSearchCriteria(organizationId);
        criteria.setPlatforms(List.of(Platform.CPI));
        if (StringUtils.isNotBlank(agentSystemName)) {
            criteria.setAgentSystemIds(List.of(agentSystemName));
            List<Agent> agents = agentSearchService.searchByCriteria(criteria, false);
            if (!agents.isEmpty()) {
                return toMap(agents);
            }
            criteria.setAgentSystemIds(null);
        }
        return toMap(agentSearchService.searchByCriteria(criteria, false));
    }

    private static Map<String, String> toMap(List<Agent> agents) {
        Map<String, String> agentIdToSystemId = new LinkedHashMap<>();
        for (Agent agent : agents) {
            agentIdToSystemId.putIfAbsent(agent.getId(), agent.getSystemId());
        }
        return agentIdToSystemId;
    }
}
