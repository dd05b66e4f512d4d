package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A ticket as the public API shows it.
 */
@Getter
@Setter
@ToString
public class TicketV1 {

    private String id;
    private String technicalTicketId;
    private String name;
    private String type;
    private String status;
    private String description;
    private Date creationDate;
    private String createdBy;
    private String assigneeEmail;
    private String releaseId;
    private String externalTicketId;
    private String externalTicketLink;
    private String landscapeId;
    private String landscapeName;
    private boolean readyForImport;
    private List<TrackedObjectV1> trackedObjects = new ArrayList<>();
    private List<TransportV1> transports = new ArrayList<>();

    /**
     * A tracked object attached to the ticket.
     */
    @Getter
    @Setter
    @ToString
    public static class TrackedObjectV1 {
        private String id;
        private String name;
        private String displayedName;
        private String objectType;
        private String version;
        private boolean attached;
    }

    /**
     * A transport of the ticket.
     */
    @Getter
    @Setter
    @ToString
    public static class TransportV1 {
        private String id;
        private String technicalTransportId;
        private String name;
        private String status;
        private boolean active;
        private Date creationDate;
    }
}
