package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 view of a test case.
 */
@Getter
@Setter
@ToString
public class TestCaseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;
    private String agentObjectId;
    private Date creationDate;
    private String createdBy;
    private ProcessingType processingType;
    private String title;
    private TestCaseType testCaseType;
    private boolean hasConfidentialData;
    private String agentSystemId;
    private String message;
    private String partner;
    private String landscapeId;
}
