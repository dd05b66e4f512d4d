package com.garravan.irt.testing.testmessagesending.application.cpi.exception;

import com.garravan.irt.common.exception.ApplicationException;

import lombok.Getter;

/**
 * Sending a test message to a CPI iFlow failed; carries the id of the message processing log
 * found for the sent message (null when none was found).
 */
@Getter
public class CpiMessageProcessingException extends ApplicationException {

    private final String messageProcessingLogId;

    public CpiMessageProcessingException(String message, String messageProcessingLogId) {
        super(message);
        this.messageProcessingLogId = messageProcessingLogId;
    }
}
