package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The transport configuration of one object kind (iFlow parameters, API proxy endpoints, PI/PO
 * channel parameters ...); the JSON names the kind in "type".
 */
@Data
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = CpiIflowTransportConfigurationData.class, name = "CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = ApiProxyTransportConfigurationData.class, name = "API_PROXY_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = ProBusinessComponentTransportConfigurationData.class, name = "PRO_BUSINESS_COMPONENT_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = ProIcoTransportConfigurationData.class, name = "PRO_ICO_TRANSPORT_CONFIGURATION_DATA")
})
public abstract class TransportConfigurationData implements Serializable {

    /**
     * The object must not be transported at all.
     */
    private boolean transportDenied;

    public abstract TransportConfigurationDataType getType();

    /**
     * This data as the given subtype; throws ClassCastException when it is of another type.
     */
    public <T extends TransportConfigurationData> T as(Class<T> type) {
        return type.cast(this);
    }
}
