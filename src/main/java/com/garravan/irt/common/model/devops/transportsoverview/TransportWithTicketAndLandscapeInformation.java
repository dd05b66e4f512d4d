package com.garravan.irt.common.model.devops.transportsoverview;

import com.garravan.irt.common.model.enumeration.TransportStatus;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A transport with the ticket and landscape it belongs to, as shown in the transports overview.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransportWithTicketAndLandscapeInformation implements Serializable {

    private String transportId;

    private String technicalTransportId;

    private TransportStatus transportStatus;

    private String ticketId;

    private String technicalTicketId;

    private String landscapeId;

    private String landscapeName;
}
