package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of iflow suggestions: a name matched by similarity, limited in number.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class IflowSuggestionSearchCriteria extends AbstractEntitySearchCriteria {

    private String name;
    private int limit;
    private double similarityThreshold;
    private List<TrackedObjectType> objectTypes;
    private List<String> trackedObjectIds;
    private Date fromLastChangeDate;

    public IflowSuggestionSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public IflowSuggestionSearchCriteria(String organizationId, String name, int limit, double similarityThreshold, List<TrackedObjectType> objectTypes, List<String> trackedObjectIds, Date fromLastChangeDate) {
        super(organizationId);
        this.name = name;
        this.limit = limit;
        this.similarityThreshold = similarityThreshold;
        this.objectTypes = objectTypes;
        this.trackedObjectIds = trackedObjectIds;
        this.fromLastChangeDate = fromLastChangeDate;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static IflowSuggestionSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
