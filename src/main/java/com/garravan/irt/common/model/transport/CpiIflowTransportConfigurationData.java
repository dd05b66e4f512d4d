package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Transport configuration of an iFlow: its externalized parameters with their values per
 * landscape item.
 */
@Data
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class CpiIflowTransportConfigurationData extends TransportConfigurationData {

    private List<TransportConfigurationParameterData> externalConfigurationParameters;

    /**
     * The configuration was saved for one version of the iFlow only.
     */
    private boolean usedForParticularVersion;

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA;
    }

    /**
     * The externalized parameters when the data is iFlow configuration data, otherwise null.
     */
    public static List<TransportConfigurationParameterData> extractExternalConfigurationParameters(TransportConfigurationData transportConfigurationData) {
        return transportConfigurationData instanceof CpiIflowTransportConfigurationData cpiIflowTransportConfigurationData
            ? cpiIflowTransportConfigurationData.getExternalConfigurationParameters()
            : null;
    }
}
