/*
 * Carries the agent, tracked object type and entity identifiers used to fetch a business entity's
 * communications, and checks that the needed ones are present.
 */
package com.garravan.irt.service.b2b.businessentities.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetBusinessEntitiesCommunicationsRequest {

    private String agentId;
    private TrackedObjectType trackedObjectType;
    private String businessEntityId;
    private String parentCompanyId;

    public void validate() {
        Validator<IllegalArgumentException> validator =
            new Validator<>(IllegalArgumentException::new, true, "Get communications request is not valid: ");
        validator.requireStringIsNotBlank(agentId, "agentId is required");
        validator.requireObjectIsNotNull(trackedObjectType, "trackedObjectType is required");
        validator.requireStringIsNotBlank(businessEntityId, "businessEntityId is required");
        // If trackedObjectType is null this comparison is false, so the parent check is skipped
        // and only the missing-type error applies.
        if (TrackedObjectType.CLOUD_SUBSIDIARY == trackedObjectType) {
            validator.requireStringIsNotBlank(parentCompanyId, "parentCompanyId is required when trackedObjectType is CLOUD_SUBSIDIARY");
        }
        // Placed after every requirement, so errors registered by any of the checks above are
        // raised here in one step.
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
