package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Applies the externalized parameter values of a transport configuration to an iFlow on the
 * target tenant.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IFlowConfigurationProcessor {

    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;

    /**
     * Uploads the values that differ from those the iFlow has on the target and returns true; with
     * nothing to change nothing is uploaded and false is returned.
     */
    public boolean uploadIfDifferent(String iFlowId,
                                     List<CpiExternalConfiguration> cpiExternalConfigurations,
                                     RequestContext targetRequestContext,
                                     TransportProcess transportProcess,
                                     TransportItem targetTransportItem) {
        if (cpiExternalConfigurations == null || cpiExternalConfigurations.isEmpty()) {
            return false;
        }
        Map<String, String> currentValues = new HashMap<>();
        for (CpiExternalConfiguration current : cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(targetRequestContext, iFlowId)) {
            currentValues.put(current.parameterKey(), current.parameterValue());
        }
        List<CpiExternalConfiguration> changedConfigurations = cpiExternalConfigurations.stream()
            .filter(configuration -> !currentValues.containsKey(configuration.parameterKey())
                || !Objects.equals(currentValues.get(configuration.parameterKey()), configuration.parameterValue()))
            .collect(Collectors.toList());
        if (changedConfigurations.isEmpty()) {
            transportProcess.logProgress(String.format("Configuration of iFlow %s is already up to date", iFlowId));
            return false;
        }
        cpiIntegrationFlowExternalConfigurationsClient.uploadCpiExternalConfiguration(targetRequestContext, iFlowId, changedConfigurations);
        transportProcess.logProgress(String.format(
            "%d configuration parameters of iFlow %s updated (transport item %s)",
            changedConfigurations.size(), iFlowId, targetTransportItem.getId()
        ));
        return true;
    }
}
