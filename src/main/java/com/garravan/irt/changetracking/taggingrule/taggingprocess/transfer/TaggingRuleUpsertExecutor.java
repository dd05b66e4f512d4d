package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer;

import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.TaggingRuleDataExchangeService.TYPE_OF_OPERATION;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Creates or updates one tagging rule from a request and writes a line about it to the result log.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TaggingRuleUpsertExecutor {

    private final TaggingRuleDao taggingRuleDao;

    public void processTaggingRuleRequest(
        TYPE_OF_OPERATION operationType,
        TaggingRuleRequest request,
        String userTechnicalId,
        String organizationId,
        boolean batchMode,
        StringBuilder resultLog
    ) {
        log.debug("#processTaggingRuleRequest: operationType={}, request={}", operationType, request);
        switch (operationType) {
            case CREATE_TAGGING_RULE -> {
                TaggingRule taggingRule = new TaggingRule();
                taggingRule.setOrganizationId(organizationId);
                taggingRule.setCreationDate(new Date());
                taggingRule.setCreatedBy(userTechnicalId);
                applyRequest(taggingRule, request);
                taggingRuleDao.insert(taggingRule, batchMode);
                taggingRuleDao.replaceAgentLinks(taggingRule.getId(), request.getAgentIds(), batchMode);
                resultLog.append("Tagging Rule ").append(request.getTagName()).append(" was created\n");
            }
            case UPDATE_TAGGING_RULE -> {
                TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
                taggingRuleSearchCriteria.setTaggingRuleIds(Collections.singletonList(request.getId()));
                List<TaggingRule> taggingRules = taggingRuleDao.searchByCriteria(taggingRuleSearchCriteria, batchMode);
                if (taggingRules.isEmpty()) {
                    throw new IllegalStateException(String.format("Tagging rule %s not found", request.getId()));
                }
                TaggingRule taggingRule = taggingRules.getFirst();
                applyRequest(taggingRule, request);
                taggingRuleDao.update(taggingRule, batchMode);
                taggingRuleDao.replaceAgentLinks(taggingRule.getId(), request.getAgentIds(), batchMode);
                resultLog.append("Tagging Rule ").append(request.getTagName()).append(" was updated\n");
            }
            default -> throw new IllegalArgumentException("Unexpected operation type " + operationType);
        }
    }

    private void applyRequest(TaggingRule taggingRule, TaggingRuleRequest request) {
        // A changed condition or scope makes the rule re-evaluate all objects on its next run.
        boolean criteriaChanged = !java.util.Objects.equals(taggingRule.getCondition(), request.getCondition())
            || !java.util.Objects.equals(taggingRule.getEvaluatorType(), request.getEvaluatorType())
            || !java.util.Objects.equals(taggingRule.getObjectType(), request.getObjectType())
            || !java.util.Objects.equals(taggingRule.getDeserializedAdditionalData().getObjectScopeCriteria(), request.getObjectScopeCriteria());
        taggingRule.setTagName(request.getTagName());
        taggingRule.setDisplayedName(request.getDisplayedName());
        taggingRule.setComplexityRate(request.getComplexityRate());
        taggingRule.setDescription(request.getDescription());
        taggingRule.setObjectType(request.getObjectType());
        taggingRule.setPlatform(request.getPlatform());
        taggingRule.setEvaluatorType(request.getEvaluatorType());
        taggingRule.setCondition(request.getCondition());
        taggingRule.setApplyConditionToInternalPayload(request.isApplyConditionToInternalPayload());
        taggingRule.setApplyOnSynchronization(request.isApplyOnSynchronization());
        taggingRule.getDeserializedAdditionalData().setObjectScopeCriteria(request.getObjectScopeCriteria());
        taggingRule.serializeAdditionalData();
        if (criteriaChanged) {
            taggingRule.setLastCriteriaChangeDate(new Date());
        }
    }
}
