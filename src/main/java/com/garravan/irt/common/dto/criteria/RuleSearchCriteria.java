package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of alert rules by ids.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class RuleSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> ruleIds;

    public RuleSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public RuleSearchCriteria(String organizationId, List<String> ruleIds) {
        super(organizationId);
        this.ruleIds = ruleIds;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static RuleSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
