package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TicketStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of tickets; the init flags say which related data is loaded with them. A null
 * list leaves its field unrestricted, an empty list matches no ticket.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TicketSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> ticketIds;
    private List<String> technicalTicketIds;
    private List<String> testingTemplateIds;
    private List<String> releaseIds;
    private List<String> landscapeIds;
    private List<String> externalTicketIds;
    private List<TicketStatus> ticketStatuses;
    private boolean initTags;
    private boolean initReleases;
    private boolean initLastTestingTemplateRun;
    private boolean initActiveTransportsInfo;

    public TicketSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TicketSearchCriteria(String organizationId, List<String> ticketIds, List<String> technicalTicketIds, List<String> testingTemplateIds, List<String> releaseIds, List<String> landscapeIds, List<String> externalTicketIds, List<TicketStatus> ticketStatuses, boolean initTags, boolean initReleases, boolean initLastTestingTemplateRun, boolean initActiveTransportsInfo) {
        super(organizationId);
        this.ticketIds = ticketIds;
        this.technicalTicketIds = technicalTicketIds;
        this.testingTemplateIds = testingTemplateIds;
        this.releaseIds = releaseIds;
        this.landscapeIds = landscapeIds;
        this.externalTicketIds = externalTicketIds;
        this.ticketStatuses = ticketStatuses;
        this.initTags = initTags;
        this.initReleases = initReleases;
        this.initLastTestingTemplateRun = initLastTestingTemplateRun;
        this.initActiveTransportsInfo = initActiveTransportsInfo;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static TicketSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * A copy whose lists are new lists, so that a caller can replace them without touching the original.
     */
    public static TicketSearchCriteria copyTicketSearchCriteria(TicketSearchCriteria source) {
        TicketSearchCriteria copy = source.toBuilder().build();
        copy.ticketIds = source.ticketIds == null ? null : new ArrayList<>(source.ticketIds);
        copy.technicalTicketIds = source.technicalTicketIds == null ? null : new ArrayList<>(source.technicalTicketIds);
        copy.testingTemplateIds = source.testingTemplateIds == null ? null : new ArrayList<>(source.testingTemplateIds);
        copy.releaseIds = source.releaseIds == null ? null : new ArrayList<>(source.releaseIds);
        copy.landscapeIds = source.landscapeIds == null ? null : new ArrayList<>(source.landscapeIds);
        copy.externalTicketIds = source.externalTicketIds == null ? null : new ArrayList<>(source.externalTicketIds);
        copy.ticketStatuses = source.ticketStatuses == null ? null : new ArrayList<>(source.ticketStatuses);
        return copy;
    }
}
