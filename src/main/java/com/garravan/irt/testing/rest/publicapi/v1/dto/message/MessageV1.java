package com.garravan.irt.testing.rest.publicapi.v1.dto.message;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 view of a recorded message of a test case or recording request.
 */
@Getter
@Setter
@ToString
public class MessageV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;
    private String testCaseId;
    private String recordingRequestId;
    private String groupId;
    private String outboundGroupId;
    private String orderNumber;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Direction direction;
    private MessageProcessingStage stage;
    private ProcessingType processingType;
    private FileType messageType;
    private Date creationDate;
    private String createdBy;
    private String payloadId;
    private Platform sourceSystemPlatform;
    private String externalId;
    private String message;
    private String partner;
    private String contentType;
    @Schema(description = "Used only for PRO systems")
    private String refToMessageId;
    @Schema(description = "Used only for PRO systems")
    private String correlationId;
    @Schema(description = "Used only for PRO systems")
    private CommunicationComponentIDV1 from;
    @Schema(description = "Used only for PRO systems")
    private CommunicationComponentIDV1 to;
    @Schema(description = "Used only for PRO systems")
    private DesignObjectIDV1 interfaceInfo;
    @Schema(description = "Used only for PRO systems")
    private String serializedDynamicConfiguration;
    @Schema(description = "Used only for CPI systems")
    private String modelStepId;
    @Schema(description = "Used only for CPI systems")
    private Integer childCount;
    @Schema(description = "Used only for CPI systems")
    private String branchId;
    @Schema(description = "Used only for CPI systems")
    private String activity;
    @Schema(description = "Used only for CPI systems")
    private String iflowTechnicalName;
    @Schema(description = "Used only for CPI systems")
    private String serializedTraceMessageProperties;
}
