package com.garravan.irt.ai.application.batch;

import java.util.Map;

/**
 * Outcome of reading a batch output file: the successful payloads and the failure messages, each
 * keyed by record id (custom_id), and an error message when the file could not be read at all.
 */
public record BatchProcessingResult(
    boolean fullSuccess,
    boolean partialSuccess,
    Map<String, String> successfulPayloads,
    Map<String, String> failedIds,
    String errorMessage
) {
}
