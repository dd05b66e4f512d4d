package com.garravan.irt.devops.transportsoverview.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identifies a node of the transports overview: one transport of one ticket.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TicketToTransportId implements Serializable {

    private String ticketId;
    private String transportId;
}
