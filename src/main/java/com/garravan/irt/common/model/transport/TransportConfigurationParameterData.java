package com.garravan.irt.common.model.transport;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One parameter of a transport configuration with its value per landscape item.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransportConfigurationParameterData implements Serializable {

    private AbstractTransportConfigurationParameterMetadata transportConfigurationParameterMetadata;

    private Map<String, String> landscapeItemIdToValue = new LinkedHashMap<>();
}
