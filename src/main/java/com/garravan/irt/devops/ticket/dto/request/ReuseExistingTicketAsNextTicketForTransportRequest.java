/*
 * Lombok data holder for reusing an existing ticket as the next transport ticket; it has no
 * validation.
 */
package com.garravan.irt.devops.ticket.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ReuseExistingTicketAsNextTicketForTransportRequest {

    private String ticketId;

    private List<String> trackedObjectIds;

    private String previousTicketId;

    private String transportId;

    private String targetLandscapeId;
}
