package com.garravan.integration.directory.exception;

import java.util.List;

import lombok.Getter;

/**
 * An Integration Directory service call failed: the message, the lines of its message log and the
 * log message collection of the answer.
 */
@Getter
public class DirectoryOperationException extends RuntimeException {

    private final List<String> messageLog;
    private final Object logMessageCollection;

    public DirectoryOperationException(String message, List<String> messageLog, Object logMessageCollection) {
        super(message);
        this.messageLog = messageLog == null ? List.of() : List.copyOf(messageLog);
        this.logMessageCollection = logMessageCollection;
    }

    public DirectoryOperationException(String message, Throwable cause) {
        super(message, cause);
        this.messageLog = List.of();
        this.logMessageCollection = null;
    }
}
