package com.garravan.irt.service.iflowdocumentationembedding.application;

import lombok.Getter;

/**
 * Semantic content search cannot run, for the reason given.
 */
@Getter
public class ContentSearchNotSupportedException extends RuntimeException {

    private final Reason reason;

    public ContentSearchNotSupportedException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    /**
     * Why the search cannot run.
     */
    public enum Reason {
        AGENT_SYSTEM_ID_REQUIRED,
        OPEN_AI_KEY_MISSING
    }
}
