package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.mapper;

import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchange;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Maps imported tagging rules to requests of the target organization: the agents named by system
 * id are looked up among the organization's agents of the rule's platform; unknown ones are
 * dropped.
 */
@Component
@RequiredArgsConstructor
public class TaggingRuleImportMapper {

    private final AgentDao agentDao;

    public List<TaggingRuleRequest> mapList(List<TaggingRuleDataExchange> taggingRuleDataExchanges, String organizationId, boolean batchMode) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        Map<String, Agent> systemIdToAgent = agents.stream()
            .collect(Collectors.toMap(Agent::getSystemId, Function.identity(), (first, second) -> first));
        return taggingRuleDataExchanges.stream()
            .map(taggingRuleDataExchange -> map(taggingRuleDataExchange, systemIdToAgent))
            .toList();
    }

    private TaggingRuleRequest map(TaggingRuleDataExchange taggingRuleDataExchange, Map<String, Agent> systemIdToAgent) {
        TaggingRuleRequest taggingRuleRequest = new TaggingRuleRequest();
        taggingRuleRequest.setTagName(taggingRuleDataExchange.getTagName());
        taggingRuleRequest.setDisplayedName(taggingRuleDataExchange.getDisplayedName());
        taggingRuleRequest.setComplexityRate(taggingRuleDataExchange.getComplexityRate());
        taggingRuleRequest.setDescription(taggingRuleDataExchange.getDescription());
        taggingRuleRequest.setObjectType(taggingRuleDataExchange.getObjectType());
        taggingRuleRequest.setPlatform(taggingRuleDataExchange.getPlatform());
        taggingRuleRequest.setEvaluatorType(taggingRuleDataExchange.getEvaluatorType());
        taggingRuleRequest.setCondition(taggingRuleDataExchange.getCondition());
        taggingRuleRequest.setApplyConditionToInternalPayload(taggingRuleDataExchange.isApplyConditionToInternalPayload());
        taggingRuleRequest.setApplyOnSynchronization(taggingRuleDataExchange.isApplyOnSynchronization());
        taggingRuleRequest.setObjectScopeCriteria(taggingRuleDataExchange.getObjectScopeCriteria());
        if (taggingRuleDataExchange.getAgentSystemIds() != null) {
            taggingRuleRequest.setAgentIds(taggingRuleDataExchange.getAgentSystemIds().stream()
                .map(systemIdToAgent::get)
                .filter(Objects::nonNull)
                .filter(agent -> taggingRuleDataExchange.getPlatform() == null || taggingRuleDataExchange.getPlatform().equals(agent.getPlatform()))
                .map(Agent::getId)
                .collect(Collectors.toList()));
        }
        return taggingRuleRequest;
    }
}
