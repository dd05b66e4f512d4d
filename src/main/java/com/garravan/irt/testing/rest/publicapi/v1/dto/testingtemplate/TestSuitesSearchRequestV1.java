package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 test suite search; suites are always limited to the caller's organization.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TestSuitesSearchRequestV1 {

    @Schema(description = "Ids of the test suites")
    private List<String> testingTemplateIds;
    @Schema(description = "Only the scheduled test suites")
    private boolean scheduled;

    public TestingTemplateSearchCriteria toTestingTemplateSearchCriteria(String organizationId) {
        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        testingTemplateSearchCriteria.setScheduled(scheduled);
        return testingTemplateSearchCriteria;
    }
}
