package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public v1 form of a transport process: its stage, log and the outcome for each object.
 */
@Getter
@Setter
@ToString
public class TransportProcessV1 {

    private String processId;
    private String type;
    private String stage;
    private String transportId;
    private boolean hasErrors;
    private int countOfTransportedObjects;
    private Date startDate;
    private Date lastUpdateDate;
    private List<String> progressLog = new ArrayList<>();
    private List<TransportedObjectResultV1> items = new ArrayList<>();

    /**
     * Outcome of the transport of one object.
     */
    @Getter
    @Setter
    @ToString
    public static class TransportedObjectResultV1 {
        private String transportItemId;
        private String objectName;
        private String objectType;
        private String status;
        private String errorMessage;
        private String warningMessage;
        private String infoMessage;
    }
}
