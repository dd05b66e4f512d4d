/*
 * Base for ticket REST controllers that shares the attach-tracked-objects flow: validate the
 * request, check landscape access for the ticket, then attach using the organization id from
 * userSearchService.
 */
package com.garravan.irt.devops.ticket.rest;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsLinkingService;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsToTicketRequest;
import com.garravan.irt.devops.ticket.dto.response.AttachTrackedObjectsResult;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public abstract class AbstractTicketController {

    protected final UserSearchService userSearchService;
    protected final LandscapeAccessValidator landscapeAccessValidator;
    protected final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;

    protected AttachTrackedObjectsResult doAttachTrackedObjects(
        AttachTrackedObjectsToTicketRequest attachTrackedObjectsToTicketRequest
    ) {

        // Request validation comes first, so malformed input fails before any access lookup by
        // ticket id.
        attachTrackedObjectsToTicketRequest.validate();
        // Access is checked per ticket, before anything is attached, so a denied ticket leaves its
        // links unchanged.
        landscapeAccessValidator.validateByTicketId(
                LandscapeAccessValidator.Operation.ATTACH_TRACKED_OBJECTS_TO_TICKET,
                attachTrackedObjectsToTicketRequest.getTicketId()
        );

        // The organization id comes from userSearchService, not from the request.
        return ticketTrackedObjectsLinkingService.attachTrackedObjects(
                attachTrackedObjectsToTicketRequest,
                userSearchService.retrieveOrganizationId(),
                true
        );

    }

}
