package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of one page of tracked objects.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TrackedObjectPagePaginationSearchCriteria extends AbstractEntitySearchCriteria {

    private List<TrackedObjectType> trackedObjectTypes;
    private Boolean isDeleted;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;

    public TrackedObjectPagePaginationSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TrackedObjectPagePaginationSearchCriteria(String organizationId, List<TrackedObjectType> trackedObjectTypes, Boolean isDeleted, int countOfObjectsOnPage, int countOfSkippedObjects) {
        super(organizationId);
        this.trackedObjectTypes = trackedObjectTypes;
        this.isDeleted = isDeleted;
        this.countOfObjectsOnPage = countOfObjectsOnPage;
        this.countOfSkippedObjects = countOfSkippedObjects;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static TrackedObjectPagePaginationSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
