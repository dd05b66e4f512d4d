package com.garravan.irt.testing.messagesending.application.dto;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * The answer of the test system to a message sent from a send message request: where it was sent,
 * the status, headers and body of the response, when it came back, and the correlation and
 * processing log ids under which the message can be found in the test system.
 */
@Getter
@Builder
@ToString(exclude = "responsePayload")
public class SendMessageRequestLiveRunResult {

    private final String executionUrl;
    private final String responseStatus;
    private final Map<String, Object> responseHeaders;
    private final String responsePayload;
    private final Date responseTimeExecution;
    private final String correlationId;
    private final String messageProcessingLogId;
}
