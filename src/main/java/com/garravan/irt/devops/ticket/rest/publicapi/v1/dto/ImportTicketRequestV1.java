package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request to import the active transport of a ticket in transport stage.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ImportTicketRequestV1 extends AbstractTicketLookupRequestV1 {
}
