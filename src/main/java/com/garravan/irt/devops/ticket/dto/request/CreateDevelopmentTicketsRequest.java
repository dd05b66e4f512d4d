package com.garravan.irt.devops.ticket.dto.request;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Creates one development ticket per given landscape, all with the same data and tracked objects.
 */
@Getter
@Setter
@ToString
public class CreateDevelopmentTicketsRequest {

    private String name;
    private List<String> landscapeIds = new ArrayList<>();
    private String releaseId;
    private String assigneeEmail;
    private String externalTicketId;
    private String externalTicketLink;
    private String descriptionLog;
    private List<String> tagIds = new ArrayList<>();
    private List<String> trackedObjectIds = new ArrayList<>();
}
