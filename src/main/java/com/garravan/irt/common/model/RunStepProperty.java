package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A CPI message property read from a run step of the message processing log: a header, an
 * exchange property or a run step property.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class RunStepProperty extends AbstractMessageProperty {

    private PropertyType propertyType;

    public RunStepProperty(PropertyType propertyType, String name, String value) {
        super(name, value);
        this.propertyType = propertyType;
    }

    /**
     * The property type and the name, e.g. TRACE_MESSAGE_HEADER:SAP_ApplicationID, so a header and
     * an exchange property of the same name stay apart.
     */
    @Override
    @JsonIgnore
    public String getQualifiedName() {
        return propertyType == null ? getName() : propertyType.name() + ":" + getName();
    }
}
