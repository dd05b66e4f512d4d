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
     * The criteria in the given organization; an empty list becomes null, since in the criteria
     * only null leaves a field unrestricted (an empty list there matches no ticket).
     */
    public TicketSearchCriteria toTicketSearchCriteria(String organizationId) {
        return TicketSearchCriteria.builder(organizationId)
            .ticketIds(emptyToNull(ticketIds))
            .technicalTicketIds(emptyToNull(technicalTicketIds))
            .externalTicketIds(emptyToNull(externalTicketIds))
            .ticketStatuses(emptyToNull(ticketStatuses))
            .releaseIds(emptyToNull(releaseIds))
            .landscapeIds(emptyToNull(landscapeIds))
            .testingTemplateIds(emptyToNull(testingTemplateIds))
            .initTags(initTags)
            .initReleases(initReleases)
            .initLastTestingTemplateRun(initLastTestingTemplateRun)
            .initActiveTransportsInfo(initActiveTransportsInfo)
            .build();
    }

    private static <T> List<T> emptyToNull(List<T> values) {
        return values == null || values.isEmpty() ? null : values;
    }
}
