package com.garravan.irt.ai.infrastructure.openai;

import io.netty.handler.timeout.TimeoutException;

import java.io.IOException;
import java.net.ConnectException;

import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

/**
 * Decides whether a failed OpenAI call is worth repeating: rate limits (429, except an exhausted
 * quota), server errors (5xx), timeouts and connection failures are; client errors are not.
 */
final class OpenAIErrorClassifier {

    private OpenAIErrorClassifier() {
    }

    /**
     * Walks the cause chain, so wrapped WebClient errors are classified by their origin.
     */
    static boolean isRetryable(Throwable throwable) {
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof WebClientResponseException responseException) {
                int statusCode = responseException.getStatusCode().value();
                if (statusCode == 429) {
                    // An exhausted quota does not recover by waiting.
                    return !responseException.getResponseBodyAsString().contains("insufficient_quota");
                }
                return statusCode == 408 || statusCode >= 500;
            }
            if (cause instanceof WebClientRequestException
                || cause instanceof TimeoutException
                || cause instanceof java.util.concurrent.TimeoutException
                || cause instanceof ConnectException
                || cause instanceof IOException) {
                return true;
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        return false;
    }
}
