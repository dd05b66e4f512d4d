package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public request to create a development ticket, naming the landscape and the tracked objects
 * instead of giving their ids.
 */
@Getter
@Setter
@ToString
public class CreateTicketRequestByNamesV1 {

    @Schema(description = "Name of the ticket.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;
    @Schema(description = "Name of the landscape the ticket is created for.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String landscapeName;
    private String description;
    private String externalTicketId;
    private String externalTicketLink;
    private String assigneeEmail;
    @Schema(description = "Tracked objects of the source system of the landscape, by technical name and type.")
    private List<TrackedObjectNameV1> trackedObjects = new ArrayList<>();

    /**
     * A tracked object named by its technical name and type.
     */
    @Getter
    @Setter
    @ToString
    public static class TrackedObjectNameV1 {
        private String name;
        private String objectType;
    }
}
