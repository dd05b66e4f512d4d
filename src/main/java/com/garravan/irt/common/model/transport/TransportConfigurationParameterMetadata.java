package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;

/**
 * Describes one parameter of a transport configuration: what it is and where its value comes from.
 */
public interface TransportConfigurationParameterMetadata {

    TransportConfigurationParameterMetadataType getType();

    /**
     * Key that is unique among the parameters of all metadata types.
     */
    String getParameterKey();

    String getParameterName();

    boolean isInheritFromSource();

    boolean isInheritFromTarget();
}
