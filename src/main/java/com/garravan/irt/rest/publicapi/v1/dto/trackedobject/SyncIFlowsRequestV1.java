package com.garravan.irt.rest.publicapi.v1.dto.trackedobject;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The IFlows to synchronize, by tracked object id.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class SyncIFlowsRequestV1 {

    @Schema(description = "Ids of the tracked objects of the IFlows", requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> iflowIds = new ArrayList<>();
}
