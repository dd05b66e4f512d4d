/*
 * Turns the raw text a user enters for a transport search into values a query can bind. wrapParams
 * reads each input field and writes the wrapped or converted result, overwriting the text fields
 * in place and filling the derived lists and Booleans (platforms, transportTypes,
 * transportStatuses, active, valid, scheduled). wrapTransportParams first swaps partial importedBy
 * and assignedReviewer text for a matching user technical id from a supplied map, then runs
 * wrapParams, so the resolved ids also go through the LIKE wrapping step. Because wrapParams
 * rewrites its own inputs, each call works on the previous call's output.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import static com.garravan.irt.common.model.enumeration.TransportStatus.filterTransportStatusesByPartialName;
import static com.garravan.irt.common.model.enumeration.TransportStatus.valuesExcept;
import static java.util.Arrays.asList;
import static org.apache.commons.lang3.StringUtils.isBlank;

@Slf4j
@Getter
@Setter
public class TransportFilter extends AbstractFilter {

    private String technicalTransportId;

    private String status;

    /**
     * When true, computeTransportStatuses narrows the status list to non-final statuses, even when
     * status is blank.
     */
    private boolean showOnlyPending;

    /**
     * Filled by wrapParams from status and showOnlyPending; it stays null only when status is
     * blank and showOnlyPending is false.
     */
    private List<TransportStatus> transportStatuses;

    private List<Platform> platforms;

    private String technicalTicketIdOrName;

    private List<String> ticketIds;

    private String landscapeName;

    private String importedBy;

    private String assignedReviewer;

    /**
     * Raw partial platform text; wrapParams expands it into the platforms list, or sets platforms
     * to null when it is blank.
     */
    private String platform;

    private String name;

    private String externalId;

    private String batchId;

    private String transportType;

    private List<TransportType> transportTypes;

    /**
     * String forms of the active, valid and scheduled flags; wrapParams converts each with
     * convertStringToBoolean into the matching Boolean field.
     */
    private String activeStr;

    private String validStr;

    private Boolean valid;

    private Boolean active;

    private String scheduledStr;

    private Boolean scheduled;

    private String scheduledBy;

    /**
     * Fixed list handed out by getPossibleColumnNames, the column names this filter reports to the
     * inherited filter code.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = asList(
            "TECHNICAL_TRANSPORT_ID",
            "STATUS",
            "NAME",
            "LANDSCAPE_NAME",
            "IMPORTED_BY",
            "ASSIGNED_REVIEWER",
            "PLATFORM",
            "EXTERNAL_ID",
            "BATCH_ID",
            "TRANSPORT_TYPE",
            "ACTIVE",
            "VALID",
            "SCHEDULED",
            "SCHEDULED_BY",
            "SCHEDULED_AT",
            "CREATION_DATE"
    );

    public TransportFilter(String organizationId) {
        super(organizationId);
    }

    @Override
    public void wrapParams() {
        // The wrapped value replaces the raw text in the same field, so the raw input is gone
        // after this call.
        technicalTransportId = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(technicalTransportId);
        transportStatuses = computeTransportStatuses();
        technicalTicketIdOrName = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(technicalTicketIdOrName);
        landscapeName = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(landscapeName);
        importedBy = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(importedBy);
        assignedReviewer = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(assignedReviewer);
        // A blank platform yields null, while non-blank text yields whatever list the enum helper
        // returns, even if nothing matched.
        platforms = isBlank(platform)
                ? null
                : Platform.filterPlatformsByPartialName(platform);
        name = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(name);
        externalId = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(externalId);
        batchId = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(batchId);
        transportTypes = isBlank(transportType)
                ? null
                : TransportType.filterTransportTypesByPartialName(transportType);
        active = convertStringToBoolean(activeStr);
        valid = convertStringToBoolean(validStr);
        scheduled = convertStringToBoolean(scheduledStr);
        scheduledBy = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(scheduledBy);
    }

    /**
     * Order matters: the two lookups must read the user's partial text before wrapParams rewrites
     * importedBy and assignedReviewer.
     */
    public void wrapTransportParams(Map<String, String> userTechnicalIdToUserName) {
        setImportedByUsingPartialName(userTechnicalIdToUserName);
        setAssignedReviewerUsingPartialName(userTechnicalIdToUserName);
        wrapParams();
    }

    /**
     * Picks the first map entry whose user name or technical id contains importedBy as a
     * case-sensitive substring; with several matches the map's iteration order decides. For
     * example, "ann" matches a name "Joanna" but not "Anna". With no match, importedBy keeps its
     * raw text for wrapParams.
     */
    public void setImportedByUsingPartialName(Map<String, String> userTechnicalIdToUserName) {
        if (isBlank(importedBy)) {
            return;
        }

        userTechnicalIdToUserName.entrySet().stream()
            .filter(
                userTechnicalIdToUserNameEntry -> userTechnicalIdToUserNameEntry.getValue().contains(importedBy)
                || userTechnicalIdToUserNameEntry.getKey().contains(importedBy)
            )
            .findFirst().ifPresent(
                entry -> importedBy = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(entry.getKey())
            );
    }

    /**
     * Same matching rule as setImportedByUsingPartialName, applied to assignedReviewer.
     */
    public void setAssignedReviewerUsingPartialName(Map<String, String> userTechnicalIdToUserName) {
        if (isBlank(assignedReviewer)) {
            return;
        }

        userTechnicalIdToUserName.entrySet().stream()
            .filter(
                userTechnicalIdToUserNameEntry -> userTechnicalIdToUserNameEntry.getValue().contains(assignedReviewer)
                || userTechnicalIdToUserNameEntry.getKey().contains(assignedReviewer)
            )
            .findFirst().ifPresent(
                entry -> assignedReviewer = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(entry.getKey())
            );
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

    /**
     * Four cases: not pending-only with blank status gives null; not pending-only with text gives
     * every status whose name partly matches; pending-only with blank status gives all non-final
     * statuses; pending-only with text gives the partial matches that are also non-final, which
     * can be an empty list.
     */
    private List<TransportStatus> computeTransportStatuses() {
        if (!showOnlyPending) {
            return isBlank(status) ? null : filterTransportStatusesByPartialName(status);
        }

        // pending-only: restrict to statuses that are not final
        List<TransportStatus> allowedStatuses = valuesExcept(TransportStatus.finalStatuses());
        if (isBlank(status)) {
            return allowedStatuses;
        }

        List<TransportStatus> matchedStatuses = TransportStatus.filterTransportStatusesByPartialName(status);
        // retainAll changes the list returned by the enum helper in place, so that list must be
        // modifiable.
        matchedStatuses.retainAll(allowedStatuses);
        return matchedStatuses;
    }
}
