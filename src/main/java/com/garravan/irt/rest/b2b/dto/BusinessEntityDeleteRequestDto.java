package com.garravan.irt.rest.b2b.dto;

import com.garravan.irt.service.b2b.businessentities.api.DeleteBusinessEntityRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Body of the partner-profile delete endpoint: the agent id and the list of partner-profile ids to delete; these map
 * onto {@link com.garravan.irt.service.b2b.businessentities.api.DeleteBusinessEntityRequest}.
 */
@Getter
@Setter
@ToString
public class BusinessEntityDeleteRequestDto {

    @Schema(description = "Id of the agent (CPI system) that owns the partner profiles.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String agentId;

    /**
     * The list reference is shared with the mapped request; null and empty lists are forwarded
     * unchanged.
     */
    @Schema(
        description = "Tracked-object ids of the partner profiles to delete (the ids returned by the partner profile read API).",
        requiredMode = Schema.RequiredMode.REQUIRED
    )
    private List<String> partnerProfileIds;

    /**
     * Maps this wire DTO onto the request consumed by the delete service.
     */
    public DeleteBusinessEntityRequest toDeleteBusinessEntityRequest() {
        // No validation happens here; agentId and the id list reach the delete service exactly as
        // received.
        DeleteBusinessEntityRequest request = new DeleteBusinessEntityRequest();
        request.setAgentId(agentId);
        request.setPartnerProfileIds(partnerProfileIds);
        return request;
    }
}
