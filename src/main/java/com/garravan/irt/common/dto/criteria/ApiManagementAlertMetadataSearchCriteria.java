package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of API Management alert metadata by alert ids.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ApiManagementAlertMetadataSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> alertIds;

    public ApiManagementAlertMetadataSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public ApiManagementAlertMetadataSearchCriteria(String organizationId, List<String> alertIds) {
        super(organizationId);
        this.alertIds = alertIds;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static ApiManagementAlertMetadataSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
