package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search of the transports the current user can act on, optionally narrowed by tickets.
 */
@Getter
@Setter
@ToString
public class SearchTransportsWithAvailableCurrentUserActionsRequestV1 {

    @Schema(nullable = true)
    private TicketsFilterForTransportsSearchV1 ticketsFilter;

    @Schema(defaultValue = "false")
    private boolean initTransportItems;
}
