package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.mapper;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchange;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps stored tagging rules (with their agents loaded) to the exchange format.
 */
public class TaggingRuleExportMapper {

    public List<TaggingRuleDataExchange> mapList(List<TaggingRule> taggingRules) {
        return taggingRules.stream().map(this::map).toList();
    }

    public TaggingRuleDataExchange map(TaggingRule taggingRule) {
        TaggingRuleDataExchange taggingRuleDataExchange = new TaggingRuleDataExchange();
        taggingRuleDataExchange.setTagName(taggingRule.getTagName());
        taggingRuleDataExchange.setDisplayedName(taggingRule.getDisplayedName());
        taggingRuleDataExchange.setComplexityRate(taggingRule.getComplexityRate());
        taggingRuleDataExchange.setDescription(taggingRule.getDescription());
        taggingRuleDataExchange.setObjectType(taggingRule.getObjectType());
        taggingRuleDataExchange.setPlatform(taggingRule.getPlatform());
        taggingRuleDataExchange.setEvaluatorType(taggingRule.getEvaluatorType());
        taggingRuleDataExchange.setCondition(taggingRule.getCondition());
        taggingRuleDataExchange.setApplyConditionToInternalPayload(taggingRule.isApplyConditionToInternalPayload());
        taggingRuleDataExchange.setApplyOnSynchronization(taggingRule.isApplyOnSynchronization());
        taggingRuleDataExchange.setObjectScopeCriteria(taggingRule.getDeserializedAdditionalData().getObjectScopeCriteria());
        List<String> agentSystemIds = new ArrayList<>();
        if (taggingRule.getAgents() != null) {
            taggingRule.getAgents().stream().map(Agent::getSystemId).forEach(agentSystemIds::add);
        }
        taggingRuleDataExchange.setAgentSystemIds(agentSystemIds);
        return taggingRuleDataExchange;
    }
}
