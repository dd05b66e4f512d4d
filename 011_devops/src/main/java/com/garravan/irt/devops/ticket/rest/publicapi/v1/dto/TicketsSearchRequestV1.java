package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.model.enumeration.TicketStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Criteria of a ticket search; empty lists do not narrow the search.
 */
@Getter
@Setter
@ToString
public class TicketsSearchRequestV1 {

    private List<String> ticketIds;
    private List<String> technicalTicketIds;
    private List<String> externalTicketIds;
    private List<TicketStatus> ticketStatuses;
    private List<String> releaseIds;
    private List<String> landscapeIds;
    private List<String> testingTemplateIds;
    private boolean initTags;
    private boolean initReleases;
    private boolean initLastTestingTemplateRun;
    private boolean initActiveTransportsInfo;

    /**
     * The criteria in the given organization.
     */
    public TicketSearchCriteria toTicketSearchCriteria(String organizationId) {
        return TicketSearchCriteria.builder(organizationId)
            .ticketIds(ticketIds)
            .technicalTicketIds(technicalTicketIds)
            .externalTicketIds(externalTicketIds)
            .ticketStatuses(ticketStatuses)
            .releaseIds(releaseIds)
            .landscapeIds(landscapeIds)
            .testingTemplateIds(testingTemplateIds)
            .initTags(initTags)
            .initReleases(initReleases)
            .initLastTestingTemplateRun(initLastTestingTemplateRun)
            .initActiveTransportsInfo(initActiveTransportsInfo)
            .build();
    }
}
