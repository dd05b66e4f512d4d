package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.exception;

/**
 * Tagging rules could not be read from or written to the exchange format.
 */
public class TaggingRuleDataExchangeException extends RuntimeException {

    public TaggingRuleDataExchangeException(String message) {
        super(message);
    }

    public TaggingRuleDataExchangeException(String message, Throwable cause) {
        super(message, cause);
    }
}
