package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.springframework.http.ResponseEntity;

/**
 * The answer of the tested iFlow together with the url used and the id of its processing log.
 */
@Getter
@Builder
@ToString
public class MessageSendingResult {

    private final String url;
    private final String messageProcessingLogId;
    private final ResponseEntity<String> responseEntity;
}
