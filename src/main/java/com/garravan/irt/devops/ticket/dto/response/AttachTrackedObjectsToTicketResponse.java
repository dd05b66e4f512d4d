/*
 * Wraps the outcome of attaching tracked objects to a ticket as a response body that lists two
 * groups of filtered objects: the ones refused with a reason and the ones excluded from transport.
 */
package com.garravan.irt.devops.ticket.dto.response;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "Result of attaching tracked objects to a ticket.")
public class AttachTrackedObjectsToTicketResponse {

    @Schema(
        description =
            "Objects that were not attached because their transport is blocked by a denying rule; " +
            "may be non-empty even when other requested objects were attached successfully."
    )
    private List<DeniedTrackedObjectShortInfo> filteredObjectsWhoseTransportIsDenied = new ArrayList<>();

    @Schema(description = "Objects that were excluded from transport.")
    private List<TrackedObjectShortInfo> filteredObjectsThatWereExcludedFromTransport = new ArrayList<>();

    /**
     * Copies both lists from the result through the setters, which replaces the empty default
     * lists. If the result returns null for either list, that field becomes null.
     */
    public static AttachTrackedObjectsToTicketResponse from(AttachTrackedObjectsResult result) {
        AttachTrackedObjectsToTicketResponse response = new AttachTrackedObjectsToTicketResponse();

        response.setFilteredObjectsWhoseTransportIsDenied(result.getFilteredObjectsWhoseTransportIsDenied());
        response.setFilteredObjectsThatWereExcludedFromTransport(result.getFilteredObjectsThatWereExcludedFromTransport());
        return response;

    }

}
