/*
 * Request body for fetching dependency graphs, selecting iFlows by tracked IDs, by names, or both.
 * No field is required, so an empty body passes validation.
 */
package com.garravan.irt.ai.infrastructure.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class GetIflowDependenciesRequestV1 {

    @Size(max = 50, message = "iflowIds list must not exceed 50 entries")
    @Schema(description = "Tracked object IDs of the iFlows")
    private List<String> iflowIds;

    @Size(max = 50, message = "iflowNames list must not exceed 50 entries")
    @Schema(description = "iFlow names to resolve to tracked object IDs")
    private List<String> iflowNames;

    /**
     * Caps the length at 255 characters; a null value passes.
     */
    @Size(max = 255)
    @Schema(description = "Agent system name to scope name resolution. Mutually exclusive with agentId")
    private String agentSystemName;

    @Size(max = 255)
    @Schema(description = "Agent ID to scope name resolution. Mutually exclusive with agentSystemName")
    private String agentId;
}
