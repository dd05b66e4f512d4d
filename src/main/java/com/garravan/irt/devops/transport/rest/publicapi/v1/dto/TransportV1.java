package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public v1 form of a transport, with its items and the ids of its tickets.
 */
@Getter
@Setter
@ToString
public class TransportV1 {

    private String id;
    private String technicalTransportId;
    private String name;
    private String description;
    private String landscapeId;
    private String landscapeName;
    private String status;
    private String transportType;
    private boolean active;
    private String batchId;
    private Date creationDate;
    private String createdBy;
    private List<String> ticketIds = new ArrayList<>();
    /**
     * Null when the items were not asked for.
     */
    private List<TransportItemV1> transportItems;

    /**
     * One object of the transport in one landscape item.
     */
    @Getter
    @Setter
    @ToString
    public static class TransportItemV1 {
        private String id;
        private String landscapeItemId;
        private String landscapeItemLabel;
        private boolean sourceTransportItem;
        private String trackedObjectId;
        private String objectName;
        private String objectType;
        private String status;
        private String errorMessage;
    }
}
