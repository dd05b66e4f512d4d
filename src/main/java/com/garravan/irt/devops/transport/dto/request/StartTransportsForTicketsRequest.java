package com.garravan.irt.devops.transport.dto.request;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Tickets whose transports are to be created.
 */
@Getter
@Setter
@ToString
public class StartTransportsForTicketsRequest {

    private List<String> ticketIds = new ArrayList<>();
}
