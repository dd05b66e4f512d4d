package com.garravan.irt.devops.transport.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What a parameter metadata creator needs to describe one transport configuration parameter: the
 * parameter's name and, for PI objects, the object it belongs to.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TransportConfigurationParameterMetadataCreatorInputData {

    private String parameterName;
    private String objectName;
    private String objectType;

    /**
     * For an externalized parameter of a CPI iFlow, named by its key.
     */
    public static TransportConfigurationParameterMetadataCreatorInputData createForCpiIFlow(String parameterKey) {
        return new TransportConfigurationParameterMetadataCreatorInputData(parameterKey, null, null);
    }

    /**
     * For a target end point property of an API proxy.
     */
    public static TransportConfigurationParameterMetadataCreatorInputData createForApiProxy(String propertyKey) {
        return new TransportConfigurationParameterMetadataCreatorInputData(propertyKey, null, null);
    }

    /**
     * For a parameter of a PI object, e.g. a party or component name.
     */
    public static TransportConfigurationParameterMetadataCreatorInputData createForProObject(String parameterName, String objectName, String objectType) {
        return new TransportConfigurationParameterMetadataCreatorInputData(parameterName, objectName, objectType);
    }
}
