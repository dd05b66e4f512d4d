package com.garravan.irt.testing.rest.publicapi.v1.dto.testrun;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 answer of an inbound correlation update.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TestRunResultsInboundCorrelationUpdateResponseV1 {

    @Schema(description = "Id of the started polling request, null when polling was not started")
    private String pollingRequestId;
}
