package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * State of the asynchronous import of a ticket's transport.
 */
@Getter
@Setter
@ToString
public class ImportProcessResultV1 {

    private String processId;
    private String stage;
    private boolean hasErrors;
    private Date startDate;
    private Date lastUpdateDate;
    private List<String> progressLog = new ArrayList<>();
    private List<ImportedObjectV1> items = new ArrayList<>();

    /**
     * Result of one object of the import.
     */
    @Getter
    @Setter
    @ToString
    public static class ImportedObjectV1 {
        private String objectName;
        private String objectType;
        private String status;
        private String errorMessage;
    }
}
