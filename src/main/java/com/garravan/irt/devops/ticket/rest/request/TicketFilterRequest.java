/*
 * Holds a ticket search request with paging, sorting, text filters, tag selection and flags naming
 * which related data to initialise. It converts itself into a TicketFilter scoped to an
 * organization given by the caller.
 */
package com.garravan.irt.devops.ticket.rest.request;

import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TicketFilter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class TicketFilterRequest {

    private List<SortEntity> sortEntities;
    /**
     * Page size and number of skipped objects; as primitive ints they stay 0 unless set.
     */
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;

    private String technicalTicketId;
    private String title;
    private String releaseTitle;
    private String releaseId;
    private String type;
    private String mainLandscapeName;
    private String status;
    private boolean showOnlyPending;
    private String lastTestingResult;
    private String externalTicketId;
    private String externalTicketLink;
    private List<String> selectedTagIds;
    /**
     * These four flags start as false unless the request sets them. Lombok drops the is prefix
     * from their setters, so the setters are named setInitTags and so on.
     */
    private boolean isInitTags = false;
    private boolean isInitReleases = false;
    private boolean isInitLastTestingTemplateRun = false;
    private boolean isInitActiveTransportsInfo = false;

    /**
     * Copies every field one-to-one into the builder and takes the organization id from the
     * argument, not from the request. Nothing is checked or defaulted here, so null strings and
     * lists pass through as null.
     */
    public TicketFilter toTicketFilter(String organizationId) {
        return TicketFilter.builder(organizationId)
            .sortEntities(sortEntities)
            .countOfObjectsOnPage(countOfObjectsOnPage)
            .countOfSkippedObjects(countOfSkippedObjects)
            .technicalTicketId(technicalTicketId)
            .title(title)
            .releaseTitle(releaseTitle)
            .releaseId(releaseId)
            .type(type)
            .mainLandscapeName(mainLandscapeName)
            .status(status)
            .showOnlyPending(showOnlyPending)
            .lastTestingResult(lastTestingResult)
            .externalTicketId(externalTicketId)
            .externalTicketLink(externalTicketLink)
            .selectedTagIds(selectedTagIds)
            .isInitTags(isInitTags)
            .isInitReleases(isInitReleases)
            .isInitLastTestingTemplateRun(isInitLastTestingTemplateRun)
            .isInitActiveTransportsInfo(isInitActiveTransportsInfo)
            .build();
    }
}
