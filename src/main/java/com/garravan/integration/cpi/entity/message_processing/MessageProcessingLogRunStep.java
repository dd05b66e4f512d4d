package com.garravan.integration.cpi.entity.message_processing;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One step of a message processing log run (MessageProcessingLogRunSteps), keyed by run id and
 * child count.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageProcessingLogRunStep {

    private String runId;
    private int childCount;
    private String stepId;
    private String modelStepId;
    private String childMessageProcessingLogId;
    private Date stepStart;
    private Date stepStop;
    private String status;
    private List<MessageRunStepProperty> properties;

    /**
     * The traced message of a step (TraceMessages): its payload, mime type and when it was
     * processed.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TraceMessage {

        private String traceId;
        private String mimeType;
        private Date processingDate;
        private long payloadSize;
        private byte[] payload;
        private List<MessageRunStepProperty> properties;
    }
}
