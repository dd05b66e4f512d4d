package com.garravan.irt.rest.publicapi.v1.dto.eventMesh;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Which queue to peek into, on which agent (by system id) of the caller's organization.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class EventMeshBrowseRequestV1 {

    @Schema(description = "System id of the agent whose Event Mesh is browsed", requiredMode = Schema.RequiredMode.REQUIRED)
    private String agentSystemId;

    @Schema(description = "Name of the queue", requiredMode = Schema.RequiredMode.REQUIRED)
    private String queueName;
}
