package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplaterun;

import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunV1;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 view of a test suite run with its test runs.
 */
@Getter
@Setter
@ToString
public class TestingTemplateRunV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String testingTemplateId;
    private String testingTemplateTitle;
    private TestRunStatus resultStatus;
    private String runBy;
    private Date runDate;
    private int testCaseCount;
    private TestingReportType reportType;
    private List<TestRunV1> testRuns;
}
