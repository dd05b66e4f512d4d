package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of CPI alert metadata by alert ids.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CpiAlertMetadataSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> alertIds;

    public CpiAlertMetadataSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public CpiAlertMetadataSearchCriteria(String organizationId, List<String> alertIds) {
        super(organizationId);
        this.alertIds = alertIds;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static CpiAlertMetadataSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
