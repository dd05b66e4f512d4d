package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplaterun;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 test suite run search; runs are always limited to the caller's organization.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TestSuiteRunsSearchRequestV1 {

    @Schema(description = "Ids of the test suite runs")
    private List<String> testingTemplateRunIds;
    @Schema(description = "Ids of the test suites that were run")
    private List<String> testingTemplateIds;

    public TestingTemplateRunSearchCriteria toTestingTemplateRunSearchCriteria(String organizationId) {
        return TestingTemplateRunSearchCriteria.builder(organizationId)
            .testingTemplateRunIds(testingTemplateRunIds)
            .testingTemplateIds(testingTemplateIds)
            .build();
    }
}
