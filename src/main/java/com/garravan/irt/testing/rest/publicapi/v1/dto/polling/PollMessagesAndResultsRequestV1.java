package com.garravan.irt.testing.rest.publicapi.v1.dto.polling;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 request to poll the messages and results of test runs on their test systems; at
 * least one of the lists must name a test run of the caller's organization.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class PollMessagesAndResultsRequestV1 {

    @Schema(description = "Ids of the test runs to poll")
    private List<String> testRunIds;
    @Schema(description = "Ids of the testing template runs whose test runs are polled")
    private List<String> testingTemplateRunIds;
}
