package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One run of a test suite: the test runs it started and the report built from them.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class TestingTemplateRun extends AbstractEntity {

    private String organizationId;

    private String testingTemplateId;

    @ToString.Exclude
    private TestingTemplate testingTemplate;

    private TestRunStatus resultStatus;

    private String runBy;

    private Date runDate;

    private int testCaseCount;

    /**
     * Minutes to wait before the result notification is sent.
     */
    private int resultNotificationDelay;

    private TestingReportType reportType;

    private String mappingConfigurationId;

    /**
     * Blob store entry of the report (Excel or bundled CSV).
     */
    private String excelReportId;

    @ToString.Exclude
    private List<TestRun> testRuns;

    /**
     * The suite title and the run date, used for the report file name.
     */
    @Override
    public String getEntityTitle() {
        String title = testingTemplate != null ? testingTemplate.getTitle() : testingTemplateId;
        return runDate != null ? String.format("%s %s", title, dateFormat.format(runDate)) : title;
    }
}
