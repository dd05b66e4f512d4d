package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A property of a PI/PO Integration Directory object (a party or component name, a description
 * ...) as a transport configuration parameter; the object type keeps keys of the same property of
 * different object kinds apart.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ProDirectoryObjectPropertyTransportConfigurationParameterMetadata extends AbstractTransportConfigurationParameterMetadata {

    private String objectType;

    public ProDirectoryObjectPropertyTransportConfigurationParameterMetadata(String parameterName, String objectType) {
        super(parameterName, true);
        this.objectType = objectType;
    }

    @Override
    public TransportConfigurationParameterMetadataType getType() {
        return TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
    }

    @Override
    public String getParameterKey() {
        return String.format("%s|%s|%s", getType().name(), objectType, parameterName);
    }
}
