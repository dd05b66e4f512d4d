package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.exception.MissingRequestParametersException;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request to resolve or cancel a ticket.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ResolveTicketRequestV1 extends AbstractTicketLookupRequestV1 {

    @Schema(description = "RESOLVE (the default) or CANCEL.")
    private Operation operation = Operation.RESOLVE;

    @Override
    public void validate() {
        super.validate();
        if (operation == null) {
            throw new MissingRequestParametersException("operation must be defined");
        }
    }

    /**
     * What is done with the ticket.
     */
    public enum Operation {
        RESOLVE,
        CANCEL
    }
}
