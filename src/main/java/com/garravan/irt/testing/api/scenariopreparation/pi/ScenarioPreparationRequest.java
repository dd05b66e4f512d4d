package com.garravan.irt.testing.api.scenariopreparation.pi;

import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * The scenario updates to make in one preparation, and the agents to synchronize before them (the
 * agents of the updates are added by the preparation).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ScenarioPreparationRequest implements Serializable {

    /**
     * Read from JSON as module requests, the one kind of scenario update (its type says add or
     * remove).
     */
    @JsonDeserialize(contentAs = AddOrRemoveProModuleRequest.class)
    private List<ScenarioUpdateRequest> requests = new ArrayList<>();
    private Set<String> agentIdsToSynchronize = new HashSet<>();
}
