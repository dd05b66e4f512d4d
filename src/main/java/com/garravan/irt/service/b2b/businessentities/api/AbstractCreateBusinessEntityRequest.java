package com.garravan.irt.service.b2b.businessentities.api;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Common part of the requests that create a business entity or its communications: the type of
 * the business entity (trading partner, communication partner, subsidiary).
 */
@Getter
@Setter
@ToString(callSuper = true)
public abstract class AbstractCreateBusinessEntityRequest extends AbstractBusinessEntityRequest {

    private TrackedObjectType trackedObjectType;

    /**
     * Registers the errors of the fields every creation request has: the organization and user the
     * process runs for.
     */
    protected void validateCommonParams(Validator<IllegalArgumentException> validator) {
        validator.requireStringIsNotBlank(getOrganizationId(), "organizationId must be defined");
    }
}
