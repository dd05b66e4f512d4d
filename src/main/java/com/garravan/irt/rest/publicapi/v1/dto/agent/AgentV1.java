package com.garravan.irt.rest.publicapi.v1.dto.agent;

import com.garravan.irt.common.model.Agent;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Agent as returned by the public API: the flat fields of the update request, filled from the
 * agent and its additional data.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@Schema(description = "Agent")
public class AgentV1 extends AgentUpdateRequestV1 {

    /**
     * Null agent gives null. Secrets are copied as they are on the agent, so callers pass an agent
     * whose secrets are already stubbed.
     */
    public static AgentV1 createFromAgent(Agent agent) {
        return AgentStructMapperV1.INSTANCE.agentToAgentV1(agent);
    }
}
