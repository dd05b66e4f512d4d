package com.garravan.irt.ai.domain.documentation.exception;

/**
 * Thrown when documentation is requested for an iFlow whose stored documentation already covers
 * its current version, so nothing is generated.
 */
public class DocumentationUpToDateException extends RuntimeException {

    public DocumentationUpToDateException(String message) {
        super(message);
    }
}
