/*
 * Holds the input for creating a business entity together with its address, type system, versions,
 * identifiers and communications settings, and checks that input in validate(). Every check adds
 * to one Validator, and the errors are raised together by the final
 * throwIfAtLeastOneErrorRegistered call. Which fields are required depends on the tracked object
 * type and on usesCommunicationPartner. The superclass's common checks run on the same validator
 * before the final throw.
 */
package com.garravan.irt.service.b2b.businessentities.api;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.rest.b2b.dto.SystemTypeDto;
import com.garravan.irt.rest.b2b.dto.TypeSystemDto;
import com.garravan.irt.rest.b2b.dto.TypeSystemVersionDto;
import com.garravan.irt.service.b2b.businessentities.dto.CommunicationsParametersDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString(callSuper = true)
public class CreateBusinessEntityWithComponentsRequest extends AbstractCreateBusinessEntityRequest {
    private String name;
    private String shortName;
    private String url;
    private String countryName;
    private String countryCode;
    private String cityName;
    private String poBox;
    private String poBoxPostalCode;
    private String streetName;
    private String houseNumber;
    private String streetPostalCode;
    private SystemTypeDto systemType;
    private TypeSystemDto typeSystem;
    private List<TypeSystemVersionDto> typeSystemVersions;
    private CommunicationsParametersDto communicationsParameters;
    private boolean usesCommunicationPartner;
    private String sapIdentifier;
    private String dunsIdentifier;
    private String gs1GlnIdentifier;
    private String mutuallyDefinedIdentifier;
    private String naIdentifier;
    private String odetteIdentifier;

    /**
     * Replaces the generated getter: a null list is replaced by a stored empty list, so callers
     * never see null and anything they add to the returned list stays on the request.
     */
    public List<TypeSystemVersionDto> getTypeSystemVersions() {
        if (typeSystemVersions == null) {
            typeSystemVersions = new ArrayList<>();
        }
        return typeSystemVersions;
    }

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Create request is not valid: ");
        validator.requireStringIsNotBlank(getAgentId(), "agentId must be defined");
        validator.requireObjectIsNotNull(getTrackedObjectType(), "trackedObjectType must be defined");
        // Runs only when a type is given, so a missing type is reported once by the check above
        // and not again as not creatable.
        if (getTrackedObjectType() != null) {
            List<TrackedObjectType> creatableTypes = TrackedObjectType.getTpmObjectTypesThatCanBeCreatedFromGarravanTool();
            validator.requireConditionIsMet(
                () -> creatableTypes.contains(getTrackedObjectType()),
                "trackedObjectType must be one of " + creatableTypes
            );
        }
        validator.requireStringIsNotBlank(name, "name must be defined");
        validator.requireStringIsNotBlank(shortName, "shortName must be defined");
        // Runs only for a non-blank name, so a blank one is reported once; for example "ACME_01"
        // passes, while "Acme Corp" fails because of the space.
        if (StringUtils.isNotBlank(shortName)) {
            validator.requireConditionIsMet(
                () -> shortName.matches("^[A-Za-z0-9._-]+$"),
                "shortName must contain only characters from [A-Za-z0-9._-]"
            );
        }
        validator.requireStringIsNotBlank(countryCode, "countryCode must be defined");
        validator.requireStringIsNotBlank(countryName, "countryName must be defined");
        // typeSystem is required for every other type, including a null type, since null is not
        // equal to CLOUD_COMMUNICATION_PARTNER.
        if (getTrackedObjectType() != TrackedObjectType.CLOUD_COMMUNICATION_PARTNER) {
            validator.requireObjectIsNotNull(typeSystem, "typeSystem must be defined");
        }
        // With a communication partner, the flag is allowed only for CLOUD_TRADING_PARTNER, and
        // systemType and communicationsParameters are neither required nor checked; without one,
        // both are required and every part of the communications parameters is validated.
        if (usesCommunicationPartner) {
            validator.requireConditionIsMet(
                () -> getTrackedObjectType() == TrackedObjectType.CLOUD_TRADING_PARTNER,
                "usesCommunicationPartner can only be set for CLOUD_TRADING_PARTNER"
            );
        } else {
            validator.requireObjectIsNotNull(systemType, "systemType must be defined");
            validator.requireObjectIsNotNull(communicationsParameters, "communicationsParameters must be defined");
            // Guards the nested checks so a missing parameters object is reported by the check
            // above rather than causing a NullPointerException.
            if (communicationsParameters != null) {
                communicationsParameters.validateSenderSide(validator, getTrackedObjectType());
                communicationsParameters.validateReceiverSide(validator);
                communicationsParameters.validateAs2SecurityParameters(validator, getTrackedObjectType());
                communicationsParameters.validateAs2FunctionalAcknowledgementsParameters(validator, getTrackedObjectType());
            }
        }
        // Common checks go into the same validator, so their errors are reported along with these
        // in a single exception.
        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
