package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.enumeration.TestCaseType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 request to turn the messages recorded by a recording request into test cases.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CreateTestCaseFromRecordingRequestRequestV1 {

    @Schema(description = "Id of the recording request whose messages are used", requiredMode = Schema.RequiredMode.REQUIRED)
    private String recordingRequestId;
    @Schema(description = "Title of the created test cases")
    private String testCaseTitle;
    @Schema(description = "Most inbound messages per test case, 1 when not given")
    private int countOfMessagesForTestCase = 1;
    @Schema(description = "Test objects the created test cases are linked with; the recorded object when empty")
    private List<String> testObjectIds = new ArrayList<>();
    @Schema(description = "Test suite the created test cases are added to")
    private String testingTemplateId;
    @Schema(description = "Kind of the created test cases, REGRESSION when not given")
    private TestCaseType testCaseType;
    @Schema(description = "Landscape the created test cases are linked with")
    private String landscapeId;
}
