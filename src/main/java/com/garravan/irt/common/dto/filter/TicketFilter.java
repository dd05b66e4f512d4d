/*
 * Holds ticket search criteria on top of the organization, sorting and paging state kept by
 * AbstractFilter, and turns them into values a query can use. Callers create it with
 * builder(organizationId) or a constructor and set the criteria. wrapParams then rewrites the text
 * criteria in place using the inherited like-wrapping helper, and derives ticketStatuses from
 * status and showOnlyPending. getPossibleColumnNames lists the accepted sort columns, and
 * addDefaultSortsIfNecessary falls back to sorting by CREATION_DATE.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.commons.Utils;
import com.garravan.irt.common.model.enumeration.TicketStatus;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import static java.util.Arrays.asList;
import static org.apache.commons.lang3.StringUtils.isBlank;

@Slf4j
@ToString(callSuper = true)
@Getter
@Setter
public class TicketFilter extends AbstractFilter {

    /**
     * Sort columns accepted for tickets, returned by getPossibleColumnNames; CREATION_DATE here is
     * also the column of the default sort.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = asList(
        "CREATION_DATE",
        "TECHNICAL_TICKET_ID",
        "NAME",
        "RELEASE_TITLE",
        "TICKET_TYPE",
        "LANDSCAPE_NAME",
        "STATUS",
        "LAST_RESULT",
        "EXTERNAL_TICKET_ID",
        "EXTERNAL_TICKET_LINK"
    );


    private String technicalTicketId;
    private String title;
    private String releaseTitle;
    private String releaseId;
    private String type;
    private String mainLandscapeName;
    private String status;

    private boolean showOnlyPending;
    /**
     * Neither constructor sets this; only wrapParams fills it, from status and showOnlyPending.
     */
    private List<TicketStatus> ticketStatuses;


    private String lastTestingResult;

    private String externalTicketId;

    private String externalTicketLink;

    private List<String> selectedTagIds;

    /**
     * These flags default to false with the single-argument constructor; the builder passes its
     * own values for them.
     */
    private boolean isInitTags = false;
    private boolean isInitReleases = false;
    private boolean isInitLastTestingTemplateRun = false;
    private boolean isInitActiveTransportsInfo = false;

    public TicketFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Run this after the criteria are set and before the filter reaches a query. It changes the
     * fields in place. status and releaseId are not wrapped; status is only read to compute
     * ticketStatuses.
     */
    @SuppressWarnings("unused")
    public void wrapParams() {
        this.technicalTicketId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(this.technicalTicketId);
        this.title = wrapParamForLikeStatementIfNeedsWithIgnoringNull(this.title);
        this.releaseTitle = wrapParamForLikeStatementIfNeedsWithIgnoringNull(this.releaseTitle);
        this.type = wrapParamForLikeStatementIfNeedsWithIgnoringNull(this.type);
        this.mainLandscapeName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(this.mainLandscapeName);

        this.ticketStatuses = computeTicketStatuses();

        this.lastTestingResult = wrapParamForLikeStatementIfNeedsWithIgnoringNull(this.lastTestingResult);
        this.externalTicketId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(this.externalTicketId);
        this.externalTicketLink = wrapParamForLikeStatementIfNeedsWithIgnoringNull(this.externalTicketLink);
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

    @Override
    public void addDefaultSortsIfNecessary() {
        // The map is only checked for emptiness, so the CREATION_DATE DESC default is added only
        // when no existing sort produced an entry.
        Map<String, SortEntity> sortEntityMap = Utils.buildIdToObjectMap(this.sortEntities, SortEntity::getColumnName);
        if (sortEntityMap.isEmpty()) {
            this.sortEntities.add(new SortEntity("CREATION_DATE", SortEntity.SortDirection.DESC));
        }
    }


    /**
     * Lombok generates the builder from this constructor under the name hiddenBuilder. toBuilder
     * copies an instance back into a builder, but ticketStatuses is not a parameter, so it is not
     * carried over.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TicketFilter(
        String organizationId,
        List<SortEntity> sortEntities,
        int countOfObjectsOnPage,
        int countOfSkippedObjects,
        String technicalTicketId,
        String title,
        String releaseTitle,
        String releaseId,
        String type,
        String mainLandscapeName,
        String status,
        boolean showOnlyPending,
        String lastTestingResult,
        String externalTicketId,
        String externalTicketLink,
        List<String> selectedTagIds,
        boolean isInitTags,
        boolean isInitReleases,
        boolean isInitLastTestingTemplateRun,
        boolean isInitActiveTransportsInfo
    ) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.technicalTicketId = technicalTicketId;
        this.title = title;
        this.releaseTitle = releaseTitle;
        this.releaseId = releaseId;
        this.type = type;
        this.mainLandscapeName = mainLandscapeName;
        this.status = status;
        this.showOnlyPending = showOnlyPending;
        this.lastTestingResult = lastTestingResult;
        this.selectedTagIds = selectedTagIds;

        this.isInitTags = isInitTags;
        this.isInitReleases = isInitReleases;
        this.isInitLastTestingTemplateRun = isInitLastTestingTemplateRun;
        this.isInitActiveTransportsInfo = isInitActiveTransportsInfo;
        this.externalTicketId = externalTicketId;
        this.externalTicketLink = externalTicketLink;
    }

    /**
     * This is the public builder entry point, so organizationId is supplied before any other
     * builder setting.
     */
    public static TicketFilterBuilder builder(String organizationId) {
        return TicketFilter.hiddenBuilder().organizationId(organizationId);
    }

    /**
     * Without showOnlyPending, a blank status gives null and any other status gives the statuses
     * matched by partial name. With showOnlyPending, the candidates are all statuses except the
     * final ones, narrowed by the partial-name match when status is not blank.
     */
    private List<TicketStatus> computeTicketStatuses() {
        if (!this.showOnlyPending) {
            return isBlank(this.status) ? null : TicketStatus.filterTicketStatusesByPartialName(this.status);
        }

        List<TicketStatus> allowedStatuses = TicketStatus.valuesExcept(TicketStatus.finalStatuses());
        if (isBlank(this.status)) {
            return allowedStatuses;
        }

        List<TicketStatus> matchedStatuses = TicketStatus.filterTicketStatusesByPartialName(this.status);

        // Keeps only the matched statuses that are not final. A status text that matches only
        // final statuses yields an empty list, not null.
        matchedStatuses.retainAll(allowedStatuses);
        return matchedStatuses;
    }
}
