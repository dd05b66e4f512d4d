package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of tagging rules; initAgents loads the agents of each rule.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TaggingRuleSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> taggingRuleIds;
    private List<String> tagNames;
    private boolean initAgents;

    public TaggingRuleSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TaggingRuleSearchCriteria(String organizationId, List<String> taggingRuleIds, List<String> tagNames, boolean initAgents) {
        super(organizationId);
        this.taggingRuleIds = taggingRuleIds;
        this.tagNames = tagNames;
        this.initAgents = initAgents;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static TaggingRuleSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
