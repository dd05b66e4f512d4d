package com.garravan.irt.common.model.enumeration;

/**
 * Kind of transport configuration data, one per configurable object type.
 */
public enum TransportConfigurationDataType {

    CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA,
    API_PROXY_TRANSPORT_CONFIGURATION_DATA,
    PRO_BUSINESS_COMPONENT_TRANSPORT_CONFIGURATION_DATA,
    PRO_ICO_TRANSPORT_CONFIGURATION_DATA;

    /**
     * The tracked object type the configuration data belongs to.
     */
    public static TrackedObjectType toTrackedObjectType(TransportConfigurationDataType type) {
        return switch (type) {
            case CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA -> TrackedObjectType.CPI_IFLOW;
            case API_PROXY_TRANSPORT_CONFIGURATION_DATA -> TrackedObjectType.API_PROXY;
            case PRO_BUSINESS_COMPONENT_TRANSPORT_CONFIGURATION_DATA -> TrackedObjectType.COMPONENT;
            case PRO_ICO_TRANSPORT_CONFIGURATION_DATA -> TrackedObjectType.ICO;
        };
    }
}
