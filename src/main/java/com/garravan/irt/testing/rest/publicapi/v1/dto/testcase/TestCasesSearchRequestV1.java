package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 test case search; test cases are always limited to the caller's organization.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TestCasesSearchRequestV1 {

    @Schema(description = "Ids of the test cases")
    private List<String> testCaseIds;
    @Schema(description = "Ids of the agent (recorded) integration objects of the test cases")
    private List<String> agentObjectIds;
    @Schema(description = "System ids of the agents the test cases were recorded on")
    private List<String> agentSystemIds;

    public TestCaseSearchCriteria toTestCaseSearchCriteria(String organizationId) {
        return TestCaseSearchCriteria.builder(organizationId)
            .testCaseIds(testCaseIds)
            .agentObjectIds(agentObjectIds)
            .agentSystemIds(agentSystemIds)
            .build();
    }
}
