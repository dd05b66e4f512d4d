package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate;

import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The integrated configurations (ICOs) just written to a target changelist through the Directory
 * API, whose XI model may have to be updated in the same changelist: each written ICO state with
 * the web service answer for it, the changelist and the target agent.
 */
@Getter
@Builder
@ToString(exclude = "targetAgent")
@NoArgsConstructor
@AllArgsConstructor
public class UpdateIcoXiModelRequest {

    @Builder.Default
    private List<IcoUpdate> icoUpdates = new ArrayList<>();
    private ChangeListID changeListID;
    private Agent targetAgent;

    /**
     * One ICO: the state written to the target and the web service answer for it.
     */
    @Getter
    @ToString
    @AllArgsConstructor
    public static class IcoUpdate {

        private final CommonIntegratedConfiguration icoStatePreparedForTransport;
        private final ConfigurationObjectModifyOut icoWsUpdateResult;
    }
}
