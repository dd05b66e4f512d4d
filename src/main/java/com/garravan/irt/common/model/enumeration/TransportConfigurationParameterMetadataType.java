package com.garravan.irt.common.model.enumeration;

/**
 * Kind of transport configuration parameter metadata.
 */
public enum TransportConfigurationParameterMetadataType {

    CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
    API_PROXY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
    PRO_CHANNEL_TRANSPORT_CONFIGURATION_PARAMETER_METADATA,
    PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
}
