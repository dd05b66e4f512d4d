package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public request to create a development ticket for a landscape given by id.
 */
@Getter
@Setter
@ToString
public class CreateTicketRequestV1 {

    @Schema(description = "Name of the ticket.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;
    @Schema(description = "Id of the landscape the ticket is created for.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String landscapeId;
    private String description;
    private String externalTicketId;
    private String externalTicketLink;
    private String assigneeEmail;
    private String releaseId;
    private List<String> trackedObjectIds = new ArrayList<>();
}
