package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Link between a transport and a ticket it was created for.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransportToTicketLink implements Serializable {

    private String transportId;

    private String ticketId;
}
