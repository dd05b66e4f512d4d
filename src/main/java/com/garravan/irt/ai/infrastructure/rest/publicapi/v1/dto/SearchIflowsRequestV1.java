/*
 * Request body for searching iFlows, in which every field is optional. The controller copies each
 * field into an IflowSearchQuery in that constructor's order.
 */
package com.garravan.irt.ai.infrastructure.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SearchIflowsRequestV1 {

    @Size(max = 255)
    @Schema(description = "Agent system name to scope the search")
    private String agentSystemName;

    @Size(max = 255)
    @Schema(description = "Agent ID to scope the search. Mutually exclusive with agentSystemName")
    private String agentId;

    /**
     * Each of the three lists is capped at 50 entries, and a null list passes validation.
     */
    @Size(max = 50, message = "trackedObjectIds list must not exceed 50 entries")
    @Schema(description = "Explicit tracked object IDs")
    private List<String> trackedObjectIds;

    @Size(max = 50, message = "names list must not exceed 50 entries")
    @Schema(description = "Exact or partial iFlow names")
    private List<String> names;

    @Size(max = 50, message = "packageNames list must not exceed 50 entries")
    @Schema(description = "Package names of iFlows")
    private List<String> packageNames;

    @Schema(description = "Return iFlows changed after this value")
    private Date fromLastChangeDate;

    /**
     * Capped at 500 characters, above the 255 limit on the other strings.
     */
    @Size(max = 500)
    @Schema(description = "Natural-language semantic search by purpose, behavior, or functionality")
    private String semanticQuery;

    /**
     * Boxed so that an absent value stays null; the controller treats null as false.
     */
    @Schema(description = "Set true to include iFlow descriptions in results")
    private Boolean includeDescription;
}
