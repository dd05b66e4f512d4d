package com.garravan.irt.common.model.transport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Base of the transport configurations of PI/PO objects: the names the object's parts get in each
 * system (object name mapping parameters) and whether the scenario mapping is used for them.
 */
@Data
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public abstract class ProAbstractTransportConfigurationData extends TransportConfigurationData {

    private boolean useScenarioMapping;

    private List<TransportConfigurationParameterData> objectNameMappingParameters = new ArrayList<>();

    /**
     * Parameter name to parameter; with duplicate names the last one wins.
     */
    public Map<String, TransportConfigurationParameterData> buildObjectNameMappingParametersMap() {
        Map<String, TransportConfigurationParameterData> parameterNameToParameterData = new LinkedHashMap<>();
        if (objectNameMappingParameters != null) {
            for (TransportConfigurationParameterData parameterData : objectNameMappingParameters) {
                parameterNameToParameterData.put(parameterData.getTransportConfigurationParameterMetadata().getParameterName(), parameterData);
            }
        }
        return parameterNameToParameterData;
    }
}
