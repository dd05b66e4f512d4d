package com.garravan.irt.testing.rest.dto.testcase;

import com.garravan.irt.common.model.TrimmedData;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Test case as the UI list of all test cases shows it: its data, counters, last run and the
 * trimmed (id and title) agent object, test objects and test suites.
 */
@Getter
@Setter
@ToString
public class TestCaseDto {

    private String id;
    private String agentObjectId;
    private TrimmedData agentObject;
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
    private int receivedInboundCount;
    private int receivedOutboundCount;
    private int testRunsCount;
    private int testObjectsCount;
    private int testSuitesCount;
    private TestRunStatus lastTestRunStatus;
    private int lastTestRunDuration;
    private List<TrimmedData> testObjects;
    private List<TrimmedData> testSuites;
}
