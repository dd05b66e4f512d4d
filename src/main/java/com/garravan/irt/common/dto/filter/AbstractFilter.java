package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.exception.ApplicationException;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the paged, sortable search filters: organization, sort entries and paging, plus the
 * helpers that turn raw user input into LIKE patterns and tri-state booleans.
 */
@Getter
@Setter
@ToString
public abstract class AbstractFilter {

    protected String organizationId;
    protected List<SortEntity> sortEntities = new ArrayList<>();
    protected int countOfObjectsOnPage;
    protected int countOfSkippedObjects;

    protected AbstractFilter() {
    }

    protected AbstractFilter(String organizationId) {
        this.organizationId = organizationId;
    }

    protected AbstractFilter(String organizationId, List<SortEntity> sortEntities, int countOfObjectsOnPage, int countOfSkippedObjects) {
        this.organizationId = organizationId;
        setSortEntities(sortEntities);
        this.countOfObjectsOnPage = countOfObjectsOnPage;
        this.countOfSkippedObjects = countOfSkippedObjects;
    }

    /**
     * Rewrites the raw filter values into the form the mapper queries expect.
     */
    public abstract void wrapParams();

    /**
     * Column names a caller may sort on.
     */
    public abstract List<String> getPossibleColumnNames();

    /**
     * Adds the filter's default sort entries; no default sort unless a subclass defines one.
     */
    public void addDefaultSortsIfNecessary() {
    }

    /**
     * The list is copied, so an immutable list from a caller can still get default sorts.
     */
    public void setSortEntities(List<SortEntity> sortEntities) {
        this.sortEntities = sortEntities == null ? new ArrayList<>() : new ArrayList<>(sortEntities);
    }

    /**
     * Rejects sort entries on columns outside getPossibleColumnNames, since column names end up in
     * the ORDER BY clause as they are.
     */
    public void validateSortEntitiesColumnNames() {
        List<String> possibleColumnNames = getPossibleColumnNames();
        for (SortEntity sortEntity : sortEntities) {
            if (sortEntity == null || !possibleColumnNames.contains(sortEntity.getColumnName())) {
                throw new ApplicationException(String.format(
                    "Unsupported sort column: %s", sortEntity == null ? null : sortEntity.getColumnName()
                ));
            }
        }
    }

    /**
     * Wraps a value into a "%value%" LIKE pattern unless it already carries a wildcard; null stays
     * null.
     */
    protected static String wrapParamForLikeStatementIfNeedsWithIgnoringNull(String param) {
        if (param == null) {
            return null;
        }
        if (param.contains("%")) {
            return param;
        }
        return "%" + param + "%";
    }

    /**
     * Same as wrapParamForLikeStatementIfNeedsWithIgnoringNull, but a blank value becomes null, so
     * it does not restrict the search.
     */
    protected static String wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(String param) {
        if (StringUtils.isBlank(param)) {
            return null;
        }
        return wrapParamForLikeStatementIfNeedsWithIgnoringNull(param);
    }

    /**
     * "true"/"false" (any case, trimmed) become the Boolean, anything else null (no restriction).
     */
    protected static Boolean convertStringToBoolean(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(trimmed)) {
            return Boolean.FALSE;
        }
        return null;
    }
}
