package com.garravan.irt.devops.transport.creationprocess.dto;

import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of the creation of one transport, kept in the "createTransportResultMap" by the
 * creation request id.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CreateTransportResult implements Serializable {

    private String requestId;
    private String organizationId;
    private CreateTransportRequest initialRequest;
    /**
     * The user who started the creation; the creator of a new transport.
     */
    private String createdBy;
    private Stage stage;
    private String createdTransportId;
    private String errorMessage;
    private Date startTime = new Date();
    private Date endTime;

    public CreateTransportResult(String requestId, String organizationId, CreateTransportRequest initialRequest) {
        this.requestId = requestId;
        this.organizationId = organizationId;
        this.initialRequest = initialRequest;
    }

    public enum Stage {
        CREATION_IN_PROGRESS,
        SYNCHRONIZATION_IN_PROGRESS,
        CREATED_SUCCESSFULLY,
        FAILED
    }
}
