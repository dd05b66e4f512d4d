package com.garravan.irt.ai.application.iflow;

import com.garravan.irt.ai.domain.iflow.IflowDependencyGraph;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Builds the dependency graphs of iFlows given by id and/or name: the objects each iFlow uses
 * (its children) and the objects using it (its parents).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDependencyCapabilityService {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final AgentSearchService agentSearchService;

    /**
     * One graph per distinct iFlow found; ids that name no iFlow of the organization and names
     * that match nothing are left out, so the list may be empty.
     */
    public List<IflowDependencyGraph> getDependencies(
        List<String> iflowIds,
        List<String> iflowNames,
        String agentSystemName,
        String agentId,
        String organizationId,
        boolean batchMode
    ) {
        log.debug("#getDependencies iflowIds={} iflowNames={} agentSystemName={} agentId={} organizationId={}",
            iflowIds, iflowNames, agentSystemName, agentId, organizationId);
        Map<String, String> agentIdToSystemId = resolveAgents(agentSystemName, agentId, organizationId, batchMode);

        Map<String, TrackedObject> iflowsById = new LinkedHashMap<>();
        if (CollectionUtils.isNotEmpty(iflowIds)) {
            for (String iflowId : iflowIds) {
                TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(iflowId, organizationId, batchMode);
                if (trackedObject != null && trackedObject.getObjectType() == TrackedObjectType.CPI_IFLOW) {
                    iflowsById.putIfAbsent(trackedObject.getId(), trackedObject);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(iflowNames)) {
            for (TrackedObject trackedObject : findByNames(iflowNames, agentIdToSystemId.keySet(), organizationId, batchMode)) {
                iflowsById.putIfAbsent(trackedObject.getId(), trackedObject);
            }
        }

        List<IflowDependencyGraph> graphs = new ArrayList<>();
        for (TrackedObject iflow : iflowsById.values()) {
            graphs.add(buildGraph(iflow, agentIdToSystemId, organizationId, batchMode));
        }
        log.debug("#getDependencies graphs (count)={}", graphs.size());
        return graphs;
    }

    private List<TrackedObject> findByNames(List<String> iflowNames, Iterable<String> agentIds, String organizationId, boolean batchMode) {
        List<TrackedObject> found = new ArrayList<>();
        for (String agentId : agentIds) {
            TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
            criteria.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
            criteria.setIsDeleted(false);
            criteria.setIsLastObjects(true);
            criteria.setAgentId(agentId);
            criteria.setObjectNames(iflowNames);
            found.addAll(trackedObjectSearchService.searchByCriteria(criteria, false, batchMode));
        }
        return found;
    }

    private IflowDependencyGraph buildGraph(TrackedObject iflow, Map<String, String> agentIdToSystemId, String organizationId, boolean batchMode) {
        List<IflowDependencyGraph.Dependency> children = trackedObjectSearchService
            .getChildObjects1stLevel(iflow.getAgentId(), iflow.getId(), organizationId, false, batchMode)
            .stream()
            .filter(child -> !child.isDeleted())
            .map(IflowDependencyCapabilityService::toDependency)
            .toList();
        List<IflowDependencyGraph.Dependency> parents = trackedObjectSearchService
            .getAllParentObjects(List.of(iflow.getId()), organizationId, batchMode)
            .stream()
            .filter(parent -> !parent.isDeleted())
            .map(IflowDependencyCapabilityService::toDependency)
            .toList();

        return IflowDependencyGraph.builder()
            .iflowId(iflow.getId())
            .iflowName(iflow.getDisplayedName() != null ? iflow.getDisplayedName() : iflow.getName())
            .packageName(iflow.getSwcName())
            .version(iflow.getVersion())
            .agentId(iflow.getAgentId())
            .agentSystemName(agentIdToSystemId.get(iflow.getAgentId()))
            .parents(parents)
            .children(children)
            .build();
    }

    private static IflowDependencyGraph.Dependency toDependency(TrackedObject trackedObject) {
        return IflowDependencyGraph.Dependency.builder()
            .id(trackedObject.getId())
            .name(trackedObject.getDisplayedName() != null ? trackedObject.getDisplayedName() : trackedObject.getName())
            .objectType(trackedObject.getObjectType() != null ? trackedObject.getObjectType().name() : null)
            .packageName(trackedObject.getSwcName())
            .version(trackedObject.getVersion())
            .build();
    }

    /**
     * agentId first, then system name, then all CPI agents of the organization; ids map to system
     * ids.
     */
    private Map<String, String> resolveAgents(String agentSystemName, String agentId, String organizationId, boolean batchMode) {
        Map<String, String> agentIdToSystemId = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(agentId)) {
            Agent agent = agentSearchService.getById(agentId, organizationId, batchMode);
            if (agent != null) {
                agentIdToSystemId.put(agent.getId(), agent.getSystemId());
                return agentIdToSystemId;
            }
        }
        AgentSearchCriteria criteria = new AgentSearchCriteria(organizationId);
        criteria.setPlatforms(List.of(Platform.CPI));
        if (StringUtils.isNotBlank(agentSystemName)) {
            criteria.setAgentSystemIds(List.of(agentSystemName));
            List<Agent> agents = agentSearchService.searchByCriteria(criteria, batchMode);
            if (!agents.isEmpty()) {
                agents.forEach(agent -> agentIdToSystemId.putIfAbsent(agent.getId(), agent.getSystemId()));
                return agentIdToSystemId;
            }
            criteria.setAgentSystemIds(null);
        }
        agentSearchService.searchByCriteria(criteria, batchMode)
            .forEach(agent -> agentIdToSystemId.putIfAbsent(agent.getId(), agent.getSystemId()));
        return agentIdToSystemId;
    }
}
