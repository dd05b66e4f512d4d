package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of alerts; the flags say which related data is loaded with them.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AlertSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> alertIds;
    private List<String> ruleIds;
    private boolean initAttachments;

    public AlertSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public AlertSearchCriteria(String organizationId, List<String> alertIds, List<String> ruleIds, boolean initAttachments) {
        super(organizationId);
        this.alertIds = alertIds;
        this.ruleIds = ruleIds;
        this.initAttachments = initAttachments;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static AlertSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
