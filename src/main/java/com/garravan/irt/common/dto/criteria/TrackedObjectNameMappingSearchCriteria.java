package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of tracked object name mappings.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TrackedObjectNameMappingSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> trackedObjectGroupIds;
    private List<String> landscapeItemIds;
    private List<String> globalCorrelationIds;
    private List<TrackedObjectType> excludedObjectTypes;
    private Boolean source;

    public TrackedObjectNameMappingSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TrackedObjectNameMappingSearchCriteria(String organizationId, List<String> trackedObjectGroupIds, List<String> landscapeItemIds, List<String> globalCorrelationIds, List<TrackedObjectType> excludedObjectTypes, Boolean source) {
        super(organizationId);
        this.trackedObjectGroupIds = trackedObjectGroupIds;
        this.landscapeItemIds = landscapeItemIds;
        this.globalCorrelationIds = globalCorrelationIds;
        this.excludedObjectTypes = excludedObjectTypes;
        this.source = source;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static TrackedObjectNameMappingSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
