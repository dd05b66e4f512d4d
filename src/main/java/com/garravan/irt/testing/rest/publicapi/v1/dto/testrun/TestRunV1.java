package com.garravan.irt.testing.rest.publicapi.v1.dto.testrun;

import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 view of a test run with its message counters.
 */
@Getter
@Setter
@ToString
public class TestRunV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String testCaseId;
    private String testObjectId;
    private String testingTemplateRunId;
    private Date runDate;
    private String runBy;
    private Integer duration;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private TestRunStatus status;
    private TestCaseType testCaseType;
    private String agentSystemId;
    private String testSystemId;
    private String agentObjectTitle;
    private String testObjectTitle;
    private String testCaseTitle;
    private String testingTemplateTitle;
    private String message;
    private String partner;
    private int totalTestedMessagesCount;
    private int successfulMessagesCount;
    private int failedMessagesCount;
    private int notReceivedMessagesCount;
    private int receivedMessagesCount;
    private int unexpectedMessagesCount;
    private int notComparedMessagesCount;
}
