package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Base of the parameter metadata kinds; the JSON names the kind in "type".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = CpiIflowTransportConfigurationParameterMetadata.class, name = "CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA"),
    @JsonSubTypes.Type(value = ApiProxyTransportConfigurationParameterMetadata.class, name = "API_PROXY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA"),
    @JsonSubTypes.Type(value = ProChannelTransportConfigurationParameterMetadata.class, name = "PRO_CHANNEL_TRANSPORT_CONFIGURATION_PARAMETER_METADATA"),
    @JsonSubTypes.Type(value = ProDirectoryObjectPropertyTransportConfigurationParameterMetadata.class, name = "PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA")
})
public abstract class AbstractTransportConfigurationParameterMetadata implements TransportConfigurationParameterMetadata, Serializable {

    protected String parameterName;

    /**
     * The value is taken over from the source system unless it is set for the target.
     */
    protected boolean inheritFromSource;

    @Override
    public abstract TransportConfigurationParameterMetadataType getType();

    @Override
    public abstract String getParameterKey();

    /**
     * Only kinds that support it take the value from the target system; the others are never.
     */
    @Override
    @JsonIgnore
    public boolean isInheritFromTarget() {
        return false;
    }

    @JsonIgnore
    public void setInheritFromTarget(boolean inheritFromTarget) {
        // not supported by this kind of parameter
    }
}
