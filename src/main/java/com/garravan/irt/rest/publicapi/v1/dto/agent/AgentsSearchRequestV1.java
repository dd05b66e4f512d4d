package com.garravan.irt.rest.publicapi.v1.dto.agent;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.enumeration.Platform;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Filter of the agent search. Empty or omitted fields do not restrict the search.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class AgentsSearchRequestV1 {

    @Schema(description = "Ids of the agents")
    private List<String> agentIds;
    @Schema(description = "System ids of the agents")
    private List<String> agentSystemIds;
    @Schema(description = "Host of the agents")
    private String host;
    @Schema(description = "Platforms of the agents")
    private List<Platform> platforms;

    /**
     * The organization comes from the caller, never from the request body.
     */
    public AgentSearchCriteria toAgentSearchCriteria(String organizationId) {
        return AgentSearchCriteria.builder(organizationId)
            .agentIds(agentIds)
            .agentSystemIds(agentSystemIds)
            .host(host)
            .platforms(platforms)
            .build();
    }
}
