package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.exception.MissingRequestParametersException;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Common part of the public requests that act on one ticket: the ticket is found either by its
 * id (or technical id) or by its external id, optionally narrowed by the target landscape item.
 */
@Getter
@Setter
@ToString
public abstract class AbstractTicketLookupRequestV1 {

    @Schema(description = "Id or technical id of the ticket. Has priority over the external ticket id.")
    private String ticketIdOrTechnicalTicketId;
    @Schema(description = "External ticket id, used to find the ticket when no ticket id is given.")
    private String externalTicketId;
    @Schema(description = "Agent system id of the target landscape item, narrows the lookup by external ticket id.")
    private String targetLandscapeItemAgentSystemId;
    @Schema(description = "Label (system description) of the target landscape item, narrows the lookup by external ticket id.")
    private String targetLandscapeItemLabel;

    /**
     * At least one of the ticket id and the external ticket id is required.
     */
    public void validate() {
        if (StringUtils.isBlank(ticketIdOrTechnicalTicketId) && StringUtils.isBlank(externalTicketId)) {
            throw new MissingRequestParametersException("ticketIdOrTechnicalTicketId or externalTicketId must be defined");
        }
    }
}
