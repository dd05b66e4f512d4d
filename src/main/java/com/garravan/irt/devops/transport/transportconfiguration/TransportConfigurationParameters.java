package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProBusinessComponentTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters a transport configuration holds, whatever its type.
 */
final class TransportConfigurationParameters {

    private TransportConfigurationParameters() {
    }

    static List<TransportConfigurationParameterData> of(TransportConfigurationData transportConfigurationData) {
        List<TransportConfigurationParameterData> parameters = new ArrayList<>();
        if (transportConfigurationData instanceof CpiIflowTransportConfigurationData cpiData && cpiData.getExternalConfigurationParameters() != null) {
            parameters.addAll(cpiData.getExternalConfigurationParameters());
        }
        if (transportConfigurationData instanceof ApiProxyTransportConfigurationData apiProxyData && apiProxyData.getTargetEndPointProperties() != null) {
            parameters.addAll(apiProxyData.getTargetEndPointProperties());
        }
        if (transportConfigurationData instanceof ProAbstractTransportConfigurationData proData && proData.getObjectNameMappingParameters() != null) {
            parameters.addAll(proData.getObjectNameMappingParameters());
        }
        if (transportConfigurationData instanceof ProBusinessComponentTransportConfigurationData componentData && componentData.getObjectParameters() != null) {
            parameters.addAll(componentData.getObjectParameters());
        }
        return parameters;
    }
}
