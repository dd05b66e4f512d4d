/*
 * Search filter for business entities. validate checks the request's shape, then matches tests one
 * entity against every text filter and the type filter. Text filters are case-insensitive
 * substring checks on trimmed input, and a blank filter accepts anything, so an empty criteria
 * object matches every entity. matches ignores agentId, limit and offset.
 */
package com.garravan.irt.service.b2b.businessentities.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class BusinessEntitySearchCriteria {

    private String agentId;
    private String name;
    private String externalId;
    private String shortName;
    private String url;
    private String country;
    private String createdBy;
    private String lastModifiedBy;
    private String trackedObjectType;
    /**
     * Paging values. validate requires both to be non-negative, and zero passes.
     */
    private int limit;
    private int offset;

    public void validate() {
        Validator<IllegalArgumentException> illegalArgumentExceptionValidator = new Validator<>(
            IllegalArgumentException::new,
            true,
            "Search request is not valid: "
        );
        illegalArgumentExceptionValidator.requireStringIsNotBlank(
            agentId,
            "agentId is required"
        );

        // The message is formatted with the actual values. For example, limit = -1 with offset = 0
        // fails, because both must be at least 0.
        illegalArgumentExceptionValidator.requireConditionIsMet(
            () -> limit >= 0 && offset >= 0,
            String.format("limit and offset must not be negative (limit = %d, offset = %d)", limit, offset)
        );

        // Both checks are registered before this call, so one invalid search can report both a
        // missing agentId and bad paging.
        illegalArgumentExceptionValidator.throwIfAtLeastOneErrorRegistered();
    }

    public boolean matches(BusinessEntity businessEntity) {
        // An entity passes only if every filter passes, and evaluation stops at the first filter
        // that misses.
        return containsIgnoreCase(businessEntity.getName(), name)
            && containsIgnoreCase(businessEntity.getExternalId(), externalId)
            && containsIgnoreCase(businessEntity.getShortName(), shortName)
            && containsIgnoreCase(businessEntity.getUrl(), url)
            && containsIgnoreCase(businessEntity.getCountry(), country)
            && containsIgnoreCase(businessEntity.getCreatedBy(), createdBy)
            && containsIgnoreCase(businessEntity.getLastModifiedBy(), lastModifiedBy)
            && matchesTrackedObjectType(businessEntity.getTrackedObjectType());
    }

    private boolean containsIgnoreCase(String value, String filter) {
        if (StringUtils.isBlank(filter)) {
            return true;
        }
        // Only the filter is trimmed, so "  acme " finds "ACME Corp". A null entity value against
        // a non-blank filter gives false, because StringUtils.containsIgnoreCase returns false for
        // null.
        return StringUtils.containsIgnoreCase(value, filter.trim());
    }

    private boolean matchesTrackedObjectType(TrackedObjectType type) {
        if (StringUtils.isBlank(trackedObjectType)) {
            return true;
        }
        // Compares against the enum constant name, not its title, so "cloud_subsidiary" matches
        // CLOUD_SUBSIDIARY. An entity without a type fails any non-blank type filter.
        return type != null && type.name().equalsIgnoreCase(trackedObjectType.trim());
    }
}
