package com.garravan.irt.common.dto.filter;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static java.util.Arrays.asList;

/**
 * Paging, sorting and name filter applied on top of a tracked object search.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TrackedObjectFilter extends AbstractFilter {

    private static final List<String> POSSIBLE_COLUMN_NAMES = asList(
        "NAME",
        "OBJECT_TYPE",
        "CREATION_DATE",
        "LAST_CHANGE_DATE"
    );

    /**
     * A LIKE pattern after wrapParams; a value that already has a wildcard is kept as is.
     */
    private String name;

    public TrackedObjectFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * The generated builder is hidden so callers go through builder(organizationId).
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TrackedObjectFilter(String organizationId, List<SortEntity> sortEntities, int countOfObjectsOnPage, int countOfSkippedObjects, String name) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.name = name;
    }

    public static TrackedObjectFilterBuilder builder(String organizationId) {
        return TrackedObjectFilter.hiddenBuilder().organizationId(organizationId);
    }

    @Override
    public void wrapParams() {
        this.name = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(this.name);
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
