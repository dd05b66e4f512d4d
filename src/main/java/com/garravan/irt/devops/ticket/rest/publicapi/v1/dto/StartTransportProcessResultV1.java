package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * State of the asynchronous creation of the transports of a ticket.
 */
@Getter
@Setter
@ToString
public class StartTransportProcessResultV1 {

    private String processId;
    /**
     * START_TRANSPORT_IN_PROGRESS, STARTED_SUCCESSFULLY or FAILED.
     */
    private String stage;
    private boolean finished;
    private String errorMessage;
    private List<String> createdTransportIds;
    private Date startTime;
    private Date endTime;
}
