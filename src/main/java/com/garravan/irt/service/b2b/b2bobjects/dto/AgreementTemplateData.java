package com.garravan.irt.service.b2b.b2bobjects.dto;

import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BScenario;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AgreementTemplateData {

    /**
     * Technical names of the iflows for one B2B scenario, split into main, pre and post lists.
     */
    @Getter
    @AllArgsConstructor
    public static class IFlowsData {

        private List<String> mainIflowTechnicalNames;

        private List<String> preIflowTechnicalNames;

        private List<String> postIflowTechnicalNames;

    }

    /**
     * This is fully qualified because the simple name System would resolve to java.lang.System.
     */
    private List<com.garravan.integration.tpm.entity.trading.System> systems;

    private List<Identifier> identifiers;

    private List<B2BScenario> b2bScenarios;

    /**
     * Maps a system id to that system's channels.
     */
    private Map<String, List<Channel>> systemIdToChannelsMap;

    /**
     * The keys of these maps are B2B scenario ids.
     */
    private Map<String, IFlowsData> b2bScenarioIdToIFlowsData;

    private Map<String, List<TrackedObjectShortInfo>> b2bScenarioIdToMags;

    /**
     * Keyed by scenario and MAG group, and lists the known versions of that MAG.
     */
    private Map<String, List<MagVersionShortInfo>> b2bScenarioMagGroupIdToVersions;

}
