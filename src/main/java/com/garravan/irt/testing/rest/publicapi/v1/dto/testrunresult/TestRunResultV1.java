/*
 * Carries one test run result through the v1 public REST API as a plain data holder with no logic
 * of its own. Lombok generates the getters, setters and toString, and the Swagger annotations
 * shape the published OpenAPI schema, marking some fields required and documenting others as used
 * only for PRO or only for CPI systems. Nothing here validates or defaults any field.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testrunresult;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.testing.rest.publicapi.v1.dto.message.CommunicationComponentIDV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.message.DesignObjectIDV1;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The generated toString renders every field, including message and the serialized texts, so its
 * output can grow large when those are filled.
 */
@Getter
@Setter
@ToString
public class TestRunResultV1 {

    /**
     * The required mode only marks the field in the generated OpenAPI schema; nothing in this
     * class rejects a null value at runtime.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String testRunId;

    private String inboundMessageId;

    private String expectedMessageId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String receiverHash;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String orderNumber;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private MessageProcessingStage stage;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private ProcessingType processingType;

    private FileType messageType;

    private Date receivingDate;

    /**
     * As a primitive int, duration reads as 0 when never set, so an unset value looks the same as
     * a zero duration; the boxed childCount below stays null instead.
     */
    private int duration;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private TestRunResultStatus resultStatus;

    private String payloadId;

    private Platform sourceSystemPlatform;

    private String externalId;

    private String message;

    private String partner;

    private String contentType;

    /**
     * These platform notes are documentation only; the class does not check that PRO-only or
     * CPI-only fields stay empty for the other platform.
     */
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

    private String errorMessage;
}
