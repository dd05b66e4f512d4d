package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 integration object search; fields not given don't narrow the search. The objects
 * are always limited to the caller's organization.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class IntegrationObjectsSearchRequestV1 {

    @Schema(description = "Ids of the integration objects")
    private List<String> integrationObjectIds;
    @Schema(description = "Id of the agent the integration objects belong to")
    private String agentId;
    @Schema(description = "Type of the integration objects")
    private IntegrationObjectType objectType;
    @Schema(description = "true for deleted objects only, false for not deleted ones only; both when not set")
    private Boolean deleted;
}
