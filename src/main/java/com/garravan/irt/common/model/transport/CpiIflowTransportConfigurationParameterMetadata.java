/*
 * Describes one parameter of an integration-flow transport configuration: its fixed type tag, a
 * key built from that tag and the parameter name, a data type, a description, and a security
 * content reference type. Lombok generates the accessors and an equality that includes the
 * superclass fields but ignores the description. Jackson writes the JSON properties in the listed
 * order.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonPropertyOrder({
    "type",
    "parameterName",
    "parameterKey",
    "inheritFromSource",
    "inheritFromTarget",
    "dataType",
    "description",
    "securityContentReferenceType",
    "securityContentReferenceTypeCalculatedAutomatically"
})
@EqualsAndHashCode(callSuper = true)
public class CpiIflowTransportConfigurationParameterMetadata extends AbstractTransportConfigurationParameterMetadata {

    public static final String CUSTOM_SCHEDULE_DATA_TYPE = "custom:schedule";

    private String dataType;

    // Left out of equals and hashCode, so two instances that differ only in their description
    // compare equal.
    @EqualsAndHashCode.Exclude
    private String description;

    // Starts as NONE, so a new instance, or JSON that lacks this property, never leaves it null.
    private SecurityContentReferenceType securityContentReferenceType = SecurityContentReferenceType.NONE;

    private boolean securityContentReferenceTypeCalculatedAutomatically;

    private boolean inheritFromTarget;

    public CpiIflowTransportConfigurationParameterMetadata(String parameterName) {
        super(parameterName, true);
    }

    @Override
    public TransportConfigurationParameterMetadataType getType() {
        return TransportConfigurationParameterMetadataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
    }

    @Override
    public String getParameterKey() {
        // The key joins the enum name and the parameter name with a pipe. For example, "timer"
        // gives "CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA|timer", and a null name
        // gives "...|null".
        return String.format("%s|%s", getType().name(), parameterName);
    }

    public boolean hasCustomScheduleDataType() {
        // Putting the constant first means a null dataType returns false instead of throwing.
        return CUSTOM_SCHEDULE_DATA_TYPE.equals(dataType);
    }

    // @JsonIgnore(false) makes Jackson treat inheritFromTarget as a visible property on this type,
    // so it fills its slot in the property order.
    @Override
    @JsonIgnore(false)
    public boolean isInheritFromTarget() {
        return inheritFromTarget;
    }

    @Override
    @JsonIgnore(false)
    public void setInheritFromTarget(boolean inheritFromTarget) {
        this.inheritFromTarget = inheritFromTarget;
    }

    @Override
    public String toString() {
        // Leaves out dataType and description.
        return String.format(
            "{parameterKey=%s, inheritFromSource=%s, inheritFromTarget=%s, securityContentReferenceType=%s}",
            getParameterKey(),
            isInheritFromSource(),
            isInheritFromTarget(),
            getSecurityContentReferenceType()
        );
    }
}
