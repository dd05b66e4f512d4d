/*
 * Adds a required id to the agent creation fields. validate rejects a blank id, and mergeIntoAgent
 * copies the request's non-null fields into an existing Agent and then serializes that Agent's
 * additional data.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agent;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.util.Validator;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString(callSuper = true)
public class AgentUpdateRequestV1 extends AgentCreationRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    public void validate() {
        Validator.requestValidator(true)
            .requireStringIsNotBlank(id, "id must be defined")
            .throwIfAtLeastOneErrorRegistered();
    }

    public void mergeIntoAgent(Agent agent) {
        AgentStructMapperV1.INSTANCE.mergeAgentUpdateRequestV1IntoAgent(this, agent);
        // Runs after the merge because the mapper writes only into deserializedAdditionalData, so
        // serialization has to see the newly merged values.
        agent.serializeAdditionalData();
    }
}
