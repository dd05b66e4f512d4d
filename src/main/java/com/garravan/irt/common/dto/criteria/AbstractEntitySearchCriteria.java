package com.garravan.irt.common.dto.criteria;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Base of the search criteria: every search is scoped to one organization.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public abstract class AbstractEntitySearchCriteria {

    protected String organizationId;

    protected AbstractEntitySearchCriteria(String organizationId) {
        this.organizationId = organizationId;
    }
}
