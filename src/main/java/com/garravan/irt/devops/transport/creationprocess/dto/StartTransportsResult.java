package com.garravan.irt.devops.transport.creationprocess.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * State of a start-transports process, kept in the "startTransportsResultMap" by its request id:
 * the creation requests it waits for, those that finished, and the transports created.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class StartTransportsResult implements Serializable {

    private String requestId;
    private String organizationId;
    private String replicationProcessId;
    private StartTransportsRequest initialRequest;
    private Stage stage;
    private List<String> relatedTransportCreationRequestIds = new ArrayList<>();
    private List<String> finishedTransportCreationRequestIds = new ArrayList<>();
    private List<String> createdTransportIds = new ArrayList<>();
    private boolean finished;
    private String errorMessage;
    private Date startTime = new Date();
    private Date endTime;
    /**
     * Milliseconds from start to end.
     */
    private Long duration;

    public StartTransportsResult(String requestId, String organizationId) {
        this.requestId = requestId;
        this.organizationId = organizationId;
    }

    /**
     * True when every related creation request has reported that it finished.
     */
    public boolean isAllTransportCreationRequestsFinished() {
        return finishedTransportCreationRequestIds.containsAll(relatedTransportCreationRequestIds);
    }

    public enum Stage {
        START_TRANSPORT_IN_PROGRESS,
        STARTED_SUCCESSFULLY,
        FAILED
    }
}
