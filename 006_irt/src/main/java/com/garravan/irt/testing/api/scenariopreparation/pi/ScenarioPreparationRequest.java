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

/**
 * The scenario updates to make in one preparation, and the agents to synchronize before them (the
 * agents of the updates are added by the preparation).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ScenarioPreparationRequest implements Serializable {

    private List<ScenarioUpdateRequest> requests = new ArrayList<>();
    private Set<String> agentIdsToSynchronize = new HashSet<>();
}
