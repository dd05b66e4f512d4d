package com.garravan.irt.testing.scenariomapping.dto;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Which agent objects the scenario mapping is applied to: every object of one agent, or the
 * chosen objects.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ApplyScenarioMappingRequest {

    private Strategy strategy;
    /**
     * The agent whose objects are mapped, for ALL_INTEGRATION_OBJECTS_OF_CHOSEN_AGENT.
     */
    private String agentId;
    /**
     * The objects to map, for CHOSEN_INTEGRATION_OBJECTS.
     */
    private List<String> agentObjectIds;

    /**
     * How the agent objects to map are chosen.
     */
    public enum Strategy {
        ALL_INTEGRATION_OBJECTS_OF_CHOSEN_AGENT,
        CHOSEN_INTEGRATION_OBJECTS
    }
}
