package com.garravan.irt.testing.rest.publicapi.v1.dto.testrunresult;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 test run result search; results are always limited to the caller's organization.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TestRunResultsSearchRequestV1 {

    @Schema(description = "Ids of the test run results")
    private List<String> testRunResultIds;
    @Schema(description = "Ids of the test runs the results belong to")
    private List<String> testRunIds;
    @Schema(description = "Ids of the expected (recorded outbound) messages the results are compared with")
    private List<String> expectedMessageIds;
    @Schema(description = "Id of the message in the test system")
    private String externalMessageId;

    public TestRunResultSearchCriteria toTestRunResultSearchCriteria(String organizationId) {
        return TestRunResultSearchCriteria.builder(organizationId)
            .testRunResultIds(testRunResultIds)
            .testRunIds(testRunIds)
            .expectedMessageIds(expectedMessageIds)
            .externalMessageId(externalMessageId)
            .build();
    }
}
