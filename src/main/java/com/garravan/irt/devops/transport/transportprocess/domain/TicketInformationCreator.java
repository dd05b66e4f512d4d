/*
 * Builds the comment text attached to a transported CPI artifact, choosing by the landscape's
 * comment propagation policy between a technical comment built from the transport's tickets, the
 * comment stored in the artifact's version history, or the short technical comment put in front of
 * that stored comment. createTicketInformation first filters out unsupported object types and
 * landscapes without a policy, returning an empty string for both, and then dispatches to the
 * builders. The stored comment is read through the CPI client with a request context made for the
 * given agent. Rollbacks get a prefix unless the original comment is preserved, and the result is
 * limited to 1000 characters.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.runtime_artifacts.VersionHistoryRecord;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.CommentPropagationPolicy;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TicketInformationCreator {

    private static final String TECHNICAL_COMMENT_WITH_MULTIPLE_TICKETS_TEMPLATE = "Garravan Transport: %s, Garravan tickets: %s";
    /**
     * The last placeholder takes the description block, which is either empty or starts with ",
     * Description: ", so without a description the comment ends right after the ticket.
     */
    private static final String TECHNICAL_COMMENT_WITH_ONE_TICKET_TEMPLATE = "Garravan Transport: %s, Garravan ticket: %s%s";
    private static final String TICKET_WITH_EXTERNAL_ID_TEMPLATE = "%s (%s)";
    private static final String ROLLBACK_TEMPLATE = "Rollback of: %s";
    /**
     * The technical comment comes first and the original after " | "; the optional "\|?\s?" in the
     * prepended-comment pattern consumes exactly this separator when the comment is read back
     * later.
     */
    private static final String PREPEND_TEMPLATE = "%s | %s";
    // Full technical comment of a single ticket including its description
    private static final String GARRAVAN_COMMENT_WITH_DESCRIPTION_REGEX = "(?s)(?>^Rollback of:\\s+)?Garravan Transport: [\\w-]+, Garravan ticket: [\\w-]+(?>\\s\\([^\\(\\)]+\\))?, Description: .*";
    // Short technical comment prepended earlier; group 1 captures the original comment after it
    private static final String PREPENDED_BY_GARRAVAN_COMMENT_REGEX = "(?s)(?>^Rollback of:\\s+)?Garravan Transport: [\\w-]+, Garravan tickets?: (?>[\\w-]+\\s?(?>\\([^\\(\\)]+\\))?,?\\s?)+\\|?\\s?(.*)";

    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;
    private final RequestContextCreationService requestContextCreationService;

    public String createTicketInformation(Transport transport, TrackedObject trackedObject, Landscape landscape, IntegrationPackage integrationPackage, Agent agent, boolean isRollback) {
        log.debug("#createTicketsInformation: transport={}, sourceObjectExternalId={}, landscape={}, integrationPackage={}, sourceAgent={}, isRollback={}",
                transport, trackedObject.getExternalId(), landscape, integrationPackage, agent, isRollback);

        if (!TrackedObjectType.getCpiMainObjectTypesForTicketInformation().contains(trackedObject.getObjectType())) {
            log.trace("Type {} is not supported for ticket information", trackedObject.getObjectType());
            return "";
        }

        // A missing policy is only logged as a warning when the landscape has a composite
        // landscape id; in every case no comment is produced.
        CommentPropagationPolicy commentPropagationPolicy = landscape.getDeserializedAdditionalData().getCommentPropagationPolicy();
        if (commentPropagationPolicy == null) {
            if (StringUtils.isNotBlank(landscape.getCompositeLandscapeId())) {
                log.warn("Comment propagation policy is null. Returning empty string.");
            }
            return "";
        }

        // The switch expression has no default branch, so a new policy constant must be handled
        // here before the code compiles again.
        String comment = switch (commentPropagationPolicy) {
            case REPLACE_BY_GARRAVAN_TECHNICAL_COMMENT -> createTechnicalComment(transport, true);
            case PRESERVE_ORIGINAL_COMMENT -> fetchOriginalComment(integrationPackage, trackedObject, agent);
            // The short form leaves out the description, unlike the replace policy, so the
            // original comment keeps its room within the length limit.
            case PREPEND_BY_SHORT_GARRAVAN_TECHNICAL_COMMENT -> prependTechnicalComment(
                    fetchOriginalComment(integrationPackage, trackedObject, agent),
                    createTechnicalComment(transport, false)
            );
        };

        // Both patterns accept an optional leading "Rollback of:", so a rolled-back comment is
        // still recognised when it is prepended to again.
        if (isRollback && !commentPropagationPolicy.equals(CommentPropagationPolicy.PRESERVE_ORIGINAL_COMMENT)) {
            comment = String.format(ROLLBACK_TEMPLATE, comment);
        }
        // A longer comment is cut to its first 997 characters followed by "...".
        return StringUtils.abbreviate(comment, 1000);
    }

    /**
     * Takes the first record whose semantic version equals the tracked object's version; an empty
     * history, no matching record or a record without a comment all give an empty string.
     */
    private String fetchOriginalComment(IntegrationPackage integrationPackage, TrackedObject trackedObject, Agent sourceAgent) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(sourceAgent);
        List<VersionHistoryRecord> versionHistoryRecords = cpiRuntimeArtifactClient.getArtifactVersionsHistory(requestContext, integrationPackage.getExternalId(), trackedObject.getExternalId());
        if (CollectionUtils.isEmpty(versionHistoryRecords)) {
            log.warn("No version history records found for IntegrationPackage ID: {} and SourceObjectExternalId: {}", integrationPackage.getExternalId(), trackedObject.getExternalId());
            return "";
        }
        return versionHistoryRecords.stream()
                .filter(Objects::nonNull)
                .filter(versionHistoryRecord -> versionHistoryRecord.getSemanticVersion().equals(trackedObject.getVersion()))
                .findFirst()
                .map(VersionHistoryRecord::getComment)
                .orElse(StringUtils.EMPTY);
    }

    /**
     * Example: the existing comment "Garravan Transport: T1, Garravan ticket: K1 | Fix mapping"
     * matches the prepended pattern, group 1 captures "Fix mapping", and with technical comment
     * "Garravan Transport: T2, Garravan ticket: K2" the result is "Garravan Transport: T2,
     * Garravan ticket: K2 | Fix mapping", so earlier prefixes never pile up.
     */
    String prependTechnicalComment(String existingComment, String technicalComment) {
        if (StringUtils.isBlank(existingComment)) {
            return technicalComment;
        }
        // A complete technical comment with description, as written under the replace policy,
        // holds no user text, so it is dropped and replaced rather than kept behind the new
        // prefix.
        if (existingComment.matches(GARRAVAN_COMMENT_WITH_DESCRIPTION_REGEX)) {
            return technicalComment;
        }
        if (existingComment.matches(PREPENDED_BY_GARRAVAN_COMMENT_REGEX)) {
            // Since matches already confirmed the whole string fits the pattern, replacing with
            // "$1" leaves only the text after the old prefix.
            existingComment = existingComment.replaceAll(PREPENDED_BY_GARRAVAN_COMMENT_REGEX, "$1");
            // A comment that was only an old prefix leaves nothing worth keeping, so no trailing
            // separator is added.
            if (StringUtils.isBlank(existingComment)) {
                return technicalComment;
            }
        }
        return String.format(PREPEND_TEMPLATE, technicalComment, existingComment);
    }

    /**
     * The description is only requested by the replace policy; the prepend policy passes false.
     */
    private String createTechnicalComment(Transport transport, boolean includeDescription) {
        List<Ticket> tickets = transport.getTickets();
        // With exactly one ticket the singular form is used and the description may be appended;
        // zero or several tickets take the plural form, so an empty list gives "Garravan tickets: "
        // with nothing after it.
        if (tickets.size() == 1) {
            Ticket ticket = tickets.get(0);
            // Example: technical id "TK-1" with external id "EXT-5" gives "TK-1 (EXT-5)"; a blank
            // external id gives just "TK-1".
            String ticketInfoBlock = StringUtils.isNotBlank(ticket.getExternalTicketId())
                    ? String.format(TICKET_WITH_EXTERNAL_ID_TEMPLATE, ticket.getTechnicalTicketId(), ticket.getExternalTicketId())
                    : ticket.getTechnicalTicketId();
            String descriptionBlock = StringUtils.EMPTY;
            if (includeDescription && StringUtils.isNotBlank(ticket.getDescriptionLog())) {
                descriptionBlock = String.format(", Description: %s", ticket.getDescriptionLog());
            }
            // Example: transport "TR-7" with that ticket and no description gives "Garravan
            // Transport: TR-7, Garravan ticket: TK-1 (EXT-5)".
            return String.format(TECHNICAL_COMMENT_WITH_ONE_TICKET_TEMPLATE, transport.getTechnicalTransportId(), ticketInfoBlock, descriptionBlock);
        }
        // Example: tickets "TK-1 (EXT-5)" and "TK-2" become "TK-1 (EXT-5), TK-2" after "Garravan
        // tickets: ".
        String ticketsInfoBlock = tickets.stream()
                .map(this::formatMultipleTicketsInfo)
                .collect(Collectors.joining(", "));
        return String.format(TECHNICAL_COMMENT_WITH_MULTIPLE_TICKETS_TEMPLATE, transport.getTechnicalTransportId(), ticketsInfoBlock);
    }

    /**
     * Uses the same "technical (external)" form as the single-ticket case, falling back to the
     * technical id when the external id is blank.
     */
    private String formatMultipleTicketsInfo(Ticket ticket) {
        String technicalTicketId = ticket.getTechnicalTicketId();
        String externalTicketId = ticket.getExternalTicketId();
        if (StringUtils.isNotBlank(externalTicketId)) {
            return String.format(TICKET_WITH_EXTERNAL_ID_TEMPLATE, technicalTicketId, externalTicketId);
        }
        return technicalTicketId;
    }
}
