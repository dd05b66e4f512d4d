/*
 * Holds the input for adding communications settings for the listed systems to a business entity
 * named by businessEntityId, and checks it in validate(). All checks add to one Validator, which
 * throws once at the end if any failed. Unlike the full create request, only the sides that are
 * present are validated, and AS2 security and acknowledgement settings are not checked.
 */
package com.garravan.irt.service.b2b.businessentities.api;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.service.b2b.businessentities.dto.CommunicationsParametersDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString(callSuper = true)
public class CreateCommunicationsBusinessEntityRequest extends AbstractCreateBusinessEntityRequest {

    private String businessEntityId;
    private String parentCompanyId;
    private List<String> systemIds;
    private CommunicationsParametersDto communicationsParameters;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Create communications request is not valid: ");
        validator.requireStringIsNotBlank(getAgentId(), "agentId must be defined");
        validator.requireObjectIsNotNull(getTrackedObjectType(), "trackedObjectType must be defined");
        validator.requireStringIsNotBlank(businessEntityId, "businessEntityId must be defined");
        // Only a CLOUD_SUBSIDIARY must name its parent company; for other types parentCompanyId
        // may be blank.
        if (TrackedObjectType.CLOUD_SUBSIDIARY == getTrackedObjectType()) {
            validator.requireStringIsNotBlank(parentCompanyId,
                "parentCompanyId is required when trackedObjectType is CLOUD_SUBSIDIARY"
            );
        }
        validator.requireCollectionIsNotEmpty(systemIds, "systemIds must be defined");
        validator.requireObjectIsNotNull(communicationsParameters, "communicationsParameters must be defined");
        if (communicationsParameters != null) {
            // At least one side must be present; for example, a non-blank sender adapter type with
            // a blank receiver type passes, and only the sender side is then validated.
            validator.requireConditionIsMet(
                () -> StringUtils.isNotBlank(communicationsParameters.getSenderAdapterType()) || StringUtils.isNotBlank(communicationsParameters.getReceiverAdapterType()),
                "Sender or Receiver parameters (or both) must be presented"
            );
            if (StringUtils.isNotBlank(communicationsParameters.getSenderAdapterType())) {
                communicationsParameters.validateSenderSide(validator, getTrackedObjectType());
            }
            if (StringUtils.isNotBlank(communicationsParameters.getReceiverAdapterType())) {
                communicationsParameters.validateReceiverSide(validator);
            }
        }
        // Common checks go into the same validator before the single throw.
        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
