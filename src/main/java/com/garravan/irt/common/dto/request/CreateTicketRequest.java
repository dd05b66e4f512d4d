package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Data of a new ticket; the main landscape decides the access check.
 */
@Getter
@Setter
@ToString
public class CreateTicketRequest {

    private String name;
    private TicketType ticketType;
    private String mainLandscapeId;
    private String releaseId;
    private String assigneeEmail;
    private String externalTicketId;
    private String externalTicketLink;
    private String descriptionLog;
    private String testingTemplateId;
    private List<String> tagIds = new ArrayList<>();
    private List<String> transportIds = new ArrayList<>();
    private List<String> trackedObjectIds = new ArrayList<>();

    /**
     * The follow-up ticket of a transported ticket: same type, release, assignee, external
     * reference and tags, for the next landscape and carrying the given transport.
     */
    public static CreateTicketRequest prepareCreateNextTicketRequest(Ticket ticket, String nextLandscapeId, String nextTicketName, String transportId) {
        CreateTicketRequest request = new CreateTicketRequest();
        request.setName(nextTicketName);
        request.setTicketType(ticket.getTicketType());
        request.setMainLandscapeId(nextLandscapeId);
        request.setReleaseId(ticket.getReleaseId());
        request.setAssigneeEmail(ticket.getAssigneeEmail());
        request.setExternalTicketId(ticket.getExternalTicketId());
        request.setExternalTicketLink(ticket.getExternalTicketLink());
        request.setDescriptionLog(ticket.getDescriptionLog());
        request.setTestingTemplateId(ticket.getTestingTemplateId());
        if (ticket.getTagIds() != null) {
            request.getTagIds().addAll(ticket.getTagIds());
        }
        if (transportId != null) {
            request.getTransportIds().add(transportId);
        }
        return request;
    }
}
