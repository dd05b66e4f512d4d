/*
 * Request body naming one ticket and the tracked objects to attach to it, with a validate method
 * that checks both fields before use.
 */
package com.garravan.irt.devops.ticket.dto.request;

import com.garravan.irt.common.util.Validator;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "Request to attach tracked objects to a ticket.")
public class AttachTrackedObjectsToTicketRequest {

    @Schema(description = "Identifier (GUID) of the ticket to attach objects to.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String ticketId;

    @Schema(description = "Identifiers (GUIDs) of the tracked objects to attach to the ticket.", requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> trackedObjectIds;

    /**
     * A blank ticketId and a null or empty trackedObjectIds list are each registered as errors in
     * one chain, and the final call throws if at least one was registered.
     */
    public void validate() {
        Validator.requestValidator(true)
                 .requireStringIsNotBlank(ticketId, "ticketId must be defined")
                 .requireCollectionIsNotEmpty(trackedObjectIds, "trackedObjectIds must be defined")
                 .throwIfAtLeastOneErrorRegistered();
    }
}
