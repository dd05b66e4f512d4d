package com.garravan.irt.testing.scenariomapping.dto;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Result of applying the scenario mapping: per agent object id, one value per test system with
 * the matching test object there (null when there is none).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ApplyScenarioMappingResponse {

    private ApplyScenarioMappingRequest.Strategy usedStrategy;
    private Map<String, List<IntegrationObjectsMappingResultValue>> integrationObjectsMappingResult = new LinkedHashMap<>();

    /**
     * One agent object mapped onto one test system.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class IntegrationObjectsMappingResultValue {

        private String agentSystemId;
        private String testSystemId;
        private IntegrationObject agentIntegrationObject;
        private IntegrationObject testIntegrationObject;
    }
}
