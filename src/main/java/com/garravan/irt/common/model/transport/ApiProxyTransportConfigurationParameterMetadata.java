package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A target endpoint property of an API proxy (e.g. "targetEndpoint.ep1.url") as a transport
 * configuration parameter. The key is the property name the parameter was created with; a later
 * rename of the parameter keeps it.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ApiProxyTransportConfigurationParameterMetadata extends AbstractTransportConfigurationParameterMetadata {

    private String parameterKey;

    public ApiProxyTransportConfigurationParameterMetadata(String parameterName) {
        super(parameterName, true);
        this.parameterKey = parameterName;
    }

    @Override
    public TransportConfigurationParameterMetadataType getType() {
        return TransportConfigurationParameterMetadataType.API_PROXY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
    }

    @Override
    public String getParameterKey() {
        return parameterKey != null ? parameterKey : parameterName;
    }
}
