package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.testing.api.testcase.run.dto.RunOnCriteria;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 request to run test cases: the recorded input messages are sent to the test
 * systems and the answers are compared with the recorded output messages.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class RunTestsRequestV1 {

    @Schema(description = "Ids of the test cases to run", requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> testCaseIds = new ArrayList<>();
    @Schema(description = "Test systems (or landscape items) to run on; without them the test objects linked to the test cases are used")
    private List<RunOnCriteria> runOnCriteriaList;
    @Schema(description = "Activate the change list of prepared PRO scenarios")
    private boolean activateChangeList;
    @Schema(description = "Update channels that have a password")
    private boolean updateChannelsWithPassword;
    @Schema(description = "Integration objects whose channels with a password may be updated")
    private List<String> integrationObjectIdsWithPassword = new ArrayList<>();
    @Schema(description = "Kind of run, REGRESSION when not given")
    private TestCaseType testRunType;
}
