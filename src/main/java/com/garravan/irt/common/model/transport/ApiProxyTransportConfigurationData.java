package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Transport configuration of an API proxy: the properties of its target endpoints with a value per
 * landscape item.
 */
@Data
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ApiProxyTransportConfigurationData extends TransportConfigurationData {

    private List<TransportConfigurationParameterData> targetEndPointProperties = new ArrayList<>();

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.API_PROXY_TRANSPORT_CONFIGURATION_DATA;
    }
}
