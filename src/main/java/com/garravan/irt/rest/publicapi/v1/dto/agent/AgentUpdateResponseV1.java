package com.garravan.irt.rest.publicapi.v1.dto.agent;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Response of the agent update: the id of the updated agent.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AgentUpdateResponseV1 {

    @Schema(description = "Id of the updated agent")
    private String id;

    public static AgentUpdateResponseV1 create(String id) {
        return new AgentUpdateResponseV1(id);
    }
}
