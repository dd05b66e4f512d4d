package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.model.enumeration.RecordingStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 view of a recording request with its received message counters.
 */
@Getter
@Setter
@ToString
public class RecordingRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;
    @Schema(description = "Id of the recorded integration object")
    private String agentObjectId;
    private String testingTemplateId;
    private String testRunId;
    private Date creationDate;
    private String createdBy;
    @Schema(description = "Count of inbound messages to record")
    private int messageCount;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private RecordingStatus state;
    private boolean hasConfidentialData;
    private boolean allPayloadsLoaded;
    private int receivedInboundCount;
    private int receivedOutboundCount;
}
