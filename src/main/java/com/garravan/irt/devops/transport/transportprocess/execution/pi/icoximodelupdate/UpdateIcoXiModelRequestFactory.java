package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate;

import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the XI model update request of the ICOs of one transport pass: the web service answers
 * and the written ICO states are collected in the same order, so they are paired by position.
 */
public final class UpdateIcoXiModelRequestFactory {

    private UpdateIcoXiModelRequestFactory() {
    }

    public static UpdateIcoXiModelRequest prepareXiModelUpdateRequest(
        List<ConfigurationObjectModifyOut> icoWsExecutionResults,
        List<CommonIntegratedConfiguration> icosStateBeforeTransportExecution,
        ChangeListID changeListID,
        Agent targetAgent
    ) {
        List<UpdateIcoXiModelRequest.IcoUpdate> icoUpdates = new ArrayList<>();
        int count = Math.min(icoWsExecutionResults.size(), icosStateBeforeTransportExecution.size());
        for (int i = 0; i < count; i++) {
            icoUpdates.add(new UpdateIcoXiModelRequest.IcoUpdate(icosStateBeforeTransportExecution.get(i), icoWsExecutionResults.get(i)));
        }
        return UpdateIcoXiModelRequest.builder()
            .icoUpdates(icoUpdates)
            .changeListID(changeListID)
            .targetAgent(targetAgent)
            .build();
    }
}
