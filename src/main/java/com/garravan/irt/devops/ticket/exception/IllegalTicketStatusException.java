/*
 * Application exception raised for a ticket status that is not allowed, carrying only a message.
 */
package com.garravan.irt.devops.ticket.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class IllegalTicketStatusException extends ApplicationException {

    public IllegalTicketStatusException(String message) {
        super(message);
    }

}
