package com.garravan.irt.testing.rest.publicapi.v1.dto.testrun;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 request that tells which message of the test system belongs to each recorded
 * inbound message of a (baseline) test run, for runs whose messages were sent outside the tool.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TestRunInboundCorrelationUpdateRequestV1 {

    @Schema(description = "Id of the test run", requiredMode = Schema.RequiredMode.REQUIRED)
    private String testRunId;
    @Schema(description = "Correlation per recorded inbound message", requiredMode = Schema.RequiredMode.REQUIRED)
    private List<InboundCorrelationV1> inboundCorrelations = new ArrayList<>();
    @Schema(description = "Start polling the results of the test run after the correlations are stored")
    private boolean startPollingAfterCorrelation;

    /**
     * One recorded inbound message and the correlation id (and message id) it got in the test system.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class InboundCorrelationV1 {

        @Schema(description = "Id of the recorded inbound message", requiredMode = Schema.RequiredMode.REQUIRED)
        private String inboundMessageId;
        @Schema(description = "Correlation id of the message in the test system", requiredMode = Schema.RequiredMode.REQUIRED)
        private String correlationId;
        @Schema(description = "Id of the message in the test system")
        private String externalMessageId;
    }
}
