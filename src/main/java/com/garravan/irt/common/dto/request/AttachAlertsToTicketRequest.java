package com.garravan.irt.common.dto.request;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Alerts to attach to a ticket.
 */
@Getter
@Setter
@ToString
public class AttachAlertsToTicketRequest {

    private String ticketId;
    private List<String> alertIds = new ArrayList<>();
}
