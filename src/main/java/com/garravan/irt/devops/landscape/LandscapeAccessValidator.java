/*
 * Checks whether the current user may perform an Operation on landscapes, tickets, transports and
 * releases by tracing each object back to a landscape and testing that landscape. The public
 * validate methods get the organization id and the current user's technical id from
 * UserSearchService, either directly or through the method they delegate to. They load the objects
 * for that organization through the DAOs and pass each one to validateByLandscape,
 * validateByTicket, validateByTransport or validateByRelease. These helpers add readable messages
 * to a shared list instead of failing at once, so one call reports every violation;
 * throwExceptionIfNecessary then turns a non-empty list into a single ApplicationException. The
 * checkIfUserCanWork methods follow the same path but return a boolean instead of throwing.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.UserSearchService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Spring service whose DAO and user-lookup collaborators arrive through the Lombok all-args
 * constructor; its fields are final and it keeps no per-call state in them.
 */
@Service
@AllArgsConstructor
@Slf4j
public class LandscapeAccessValidator {

    private final LandscapeDao landscapeDao;
    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final ReleaseDao releaseDao;
    /**
     * Supplies the organization id that scopes every DAO lookup and the current user's technical
     * id that is matched against the landscape's developer and executor lists; both lookups take
     * the batchMode flag passed down by the caller.
     */
    private final UserSearchService userSearchService;

    /**
     * Interactive form that delegates with batchMode false.
     */
    public void validateByLandscapeId(Operation operation, String landscapeId) {
        validateByLandscapeId(operation, landscapeId, false);
    }

    /**
     * The landscape must exist in the caller's organization, otherwise getLandscape throws before
     * any rule is checked. batchMode goes to the user lookups as well as the DAO, so both resolve
     * in the same mode.
     */
    public void validateByLandscapeId(Operation operation, String landscapeId, boolean batchMode) {
        String organizationId = userSearchService.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userSearchService.retrieveCurrentUserTechnicalId(batchMode);

        Landscape landscape = getLandscape(landscapeId, organizationId, batchMode);

        List<String> errorMessages = new ArrayList<>();
        validateByLandscape(errorMessages, landscape, operation, currentUserTechnicalId);
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * Only the landscapes returned by the search are checked, so an id the search does not match
     * adds no message and raises no exception; all messages from the returned landscapes are
     * thrown together.
     */
    public void validateByLandscapeIds(Operation operation, List<String> landscapeIds, boolean batchMode) {
        String organizationId = userSearchService.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userSearchService.retrieveCurrentUserTechnicalId(batchMode);

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setLandscapeIds(landscapeIds);
        List<Landscape> landscapes = this.landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);

        List<String> errorMessages = new ArrayList<>();
        for (Landscape landscape : landscapes) {
            validateByLandscape(errorMessages, landscape, operation, currentUserTechnicalId);
        }
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * Searches by name within the organization and checks only the first result; when nothing
     * matches, the method returns without error. batchMode is fixed to false.
     */
    public void validateByLandscapeName(Operation operation, String landscapeName) {
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userSearchService.retrieveCurrentUserTechnicalId(batchMode);

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setName(landscapeName);
        List<Landscape> landscapes = this.landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);

        if (!landscapes.isEmpty()) {
            Landscape landscape = landscapes.get(0);
            List<String> errorMessages = new ArrayList<>();
            validateByLandscape(errorMessages, landscape, operation, currentUserTechnicalId);
            throwExceptionIfNecessary(errorMessages);
        }
    }

    public void validateByTicketId(Operation operation, String ticketId) {
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userSearchService.retrieveCurrentUserTechnicalId(batchMode);
        Ticket ticket = this.ticketDao.getByIdOrTechnicalIdAndOrganizationId(ticketId, organizationId, batchMode);
        // A missing ticket raises ObjectNotFoundException carrying the id exactly as passed in,
        // unlike a missing landscape, which raises ApplicationException.
        if (ticket == null) {
            throw new ObjectNotFoundException(String.format("Can't find ticket by id %s", ticketId));
        }
        List<String> errorMessages = new ArrayList<>();
        validateByTicket(errorMessages, ticket, operation, organizationId, currentUserTechnicalId, batchMode);
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * Loads all tickets in one search and checks each against its main landscape; the messages for
     * all of them are thrown as one exception.
     */
    public void validateByTicketIds(Operation operation, List<String> ticketIds) {
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userSearchService.retrieveCurrentUserTechnicalId(batchMode);

        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(ticketIds);
        List<Ticket> tickets = this.ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);

        List<String> errorMessages = new ArrayList<>();
        for (Ticket ticket : tickets) {
            validateByTicket(errorMessages, ticket, operation, organizationId, currentUserTechnicalId, batchMode);
        }
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * Delegates to the private overload, which resolves the organization and user itself, then
     * throws if it collected any message.
     */
    public void validateByTransportId(Operation operation, String transportId) {
        List<String> errorMessages = new ArrayList<>();
        validateByTransportId(errorMessages, transportId, operation);
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * Same gather-then-throw pattern as validateByTicketIds, with each transport checked against
     * the landscape id stored on it.
     */
    public void validateByTransportIds(Operation operation, List<String> transportIds) {
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userSearchService.retrieveCurrentUserTechnicalId(batchMode);

        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setTransportIds(transportIds);
        List<Transport> transports = this.transportDao.searchByCriteria(transportSearchCriteria, batchMode);

        List<String> errorMessages = new ArrayList<>();
        for (Transport transport : transports) {
            validateByTransport(errorMessages, transport, operation, organizationId, currentUserTechnicalId, batchMode);
        }
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * Resolves the item to its transport within the organization and re-enters the
     * single-transport check, so the item is judged only by its transport's landscape.
     */
    public void validateByTransportItemId(Operation operation, String transportItemId) {
        boolean batchMode = false;
        TransportItem transportItem = this.transportDao.getTransportItemByIdAndOrganizationId(
                transportItemId,
                userSearchService.retrieveOrganizationId(batchMode),
                batchMode
        );
        validateByTransportId(operation, transportItem.getTransportId());
    }

    /**
     * Two steps: the batch id is first turned into the ids of its transports, and those ids are
     * then searched again by validateByTransportIds, which resolves the organization and user
     * again.
     */
    public void validateByTransportBatchId(Operation operation, String batchId) {
        boolean batchMode = false;
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(userSearchService.retrieveOrganizationId(batchMode));
        transportSearchCriteria.setBatchIds(Collections.singletonList(batchId));
        List<Transport> transports = this.transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        validateByTransportIds(operation, Utils.getValuesList(transports, AbstractEntity::getId));
    }

    /**
     * Builds a fresh message list, fills it through the private overload and throws if the list is
     * non-empty.
     */
    public void validateByReleaseId(Operation operation, String releaseId) {
        List<String> errorMessages = new ArrayList<>();
        validateByReleaseId(errorMessages, releaseId, operation);
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * Each release is checked through every ticket attached to it, and a failing release adds
     * exactly one combined message to the list.
     */
    public void validateByReleaseIds(Operation operation, List<String> releaseIds) {
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userSearchService.retrieveCurrentUserTechnicalId(batchMode);

        ReleaseSearchCriteria releaseSearchCriteria = new ReleaseSearchCriteria(organizationId);
        releaseSearchCriteria.setIds(releaseIds);
        List<Release> releases = this.releaseDao.searchByCriteria(releaseSearchCriteria, batchMode);

        List<String> errorMessages = new ArrayList<>();
        for (Release release : releases) {
            validateByRelease(errorMessages, release, operation, organizationId, currentUserTechnicalId, batchMode);
        }
        throwExceptionIfNecessary(errorMessages);
    }

    /**
     * Loads the landscape in non-batch mode; a landscape that is not in the organization raises
     * ApplicationException instead of returning false.
     */
    public boolean checkIfUserCanWorkWithLandscape(String landscapeId) {
        boolean batchMode = false;
        Landscape landscape = getLandscape(landscapeId, userSearchService.retrieveOrganizationId(batchMode), batchMode);
        return checkIfUserCanWorkWithLandscape(landscape);
    }

    /**
     * Lets a caller that already holds landscapes keyed by id, together with the user's technical
     * id, check many objects without a DAO call or user lookup per check.
     */
    public boolean checkIfUserCanWorkWithLandscape(String landscapeId, Map<String, Landscape> landscapeIdToLandscapeMap, String currentUserTechnicalId) {
        return checkIfUserCanWorkWithLandscape(landscapeIdToLandscapeMap.get(landscapeId), currentUserTechnicalId);
    }

    /**
     * Resolves the current user in non-batch mode before applying the access rule.
     */
    public boolean checkIfUserCanWorkWithLandscape(Landscape landscape) {
        boolean batchMode = false;
        return checkIfUserCanWorkWithLandscape(landscape, userSearchService.retrieveCurrentUserTechnicalId(batchMode));
    }

    /**
     * Core access rule: a landscape is open to everyone unless it restricts access, in which case
     * the user's technical id must be in its developer list. Example: restrictAccess false returns
     * true for anyone; restrictAccess true with developers [u1, u2] returns true for u1 and false
     * for u3. Replication and archive state play no part here.
     */
    public boolean checkIfUserCanWorkWithLandscape(Landscape landscape, String currentUserTechnicalId) {
        return !landscape.getDeserializedAdditionalData().isRestrictAccess() || landscape.getDeserializedAdditionalData().getLandscapeDevelopers().contains(currentUserTechnicalId);
    }

    /**
     * Runs the full transport check with UNDEFINED. UNDEFINED is in the replication whitelist and
     * is not START_REPLICATION, so only the archive and access rules can make this false. An
     * archived landscape therefore gives false even to a listed developer.
     */
    public boolean checkIfUserCanWorkWithTransport(String transportId) {
        List<String> errorMessages = new ArrayList<>();
        validateByTransportId(errorMessages, transportId, Operation.UNDEFINED);
        return errorMessages.isEmpty();
    }

    /**
     * Works like the transport variant, but a release passes only if every attached ticket's
     * landscape passes; a release with no tickets returns true.
     */
    public boolean checkIfUserCanWorkWithRelease(String releaseId) {
        List<String> errorMessages = new ArrayList<>();
        validateByReleaseId(errorMessages, releaseId, Operation.UNDEFINED);
        return errorMessages.isEmpty();
    }

    /**
     * The rules run in a fixed order and each one appends, so one landscape can add up to three
     * messages: one from the replication rules, one for being archived and one for access.
     */
    private void validateByLandscape(List<String> errorMessages, Landscape landscape, Operation operation, String currentUserTechnicalId) {
        validateReplicationLandscape(errorMessages, landscape, operation, currentUserTechnicalId);
        validateArchivedLandscape(errorMessages, landscape, operation);

        if (!checkIfUserCanWorkWithLandscape(landscape, currentUserTechnicalId)) {
            errorMessages.add(getErrorMessage(landscape, currentUserTechnicalId));
        }
    }

    /**
     * The two checks never both fire: the first needs an operation outside the whitelist, while
     * the second needs START_REPLICATION, which is on it.
     */
    private void validateReplicationLandscape(List<String> errorMessages, Landscape landscape, Operation operation, String currentUserTechnicalId) {
        // Replication-enabled landscapes accept only whitelisted operations. For example,
        // CREATE_TICKET on such a landscape adds "'Create ticket' operation is not allowed for
        // landscape with enabled replication".
        if (landscape.isEnableReplication() && !Operation.manualOperationsAllowedForReplicationLandscapes().contains(operation)) {
            errorMessages.add(String.format("'%s' operation is not allowed for landscape with enabled replication", operation.getTitle()));
        }

        // When execution is restricted, starting replication also needs the user's technical id to
        // be among the landscape's transport executor entries; the match is an exact list
        // contains.
        if (landscape.isEnableReplication() && Operation.START_REPLICATION == operation
                && landscape.getDeserializedAdditionalData().isRestrictExecution()
                && !landscape.getDeserializedAdditionalData().getTransportExecutorEmails().contains(currentUserTechnicalId)) {

            String errorMessage = String.format(
                    "User %s is not allowed to start replication in scope of landscape %s because of execution restrictions defined on landscape",
                    currentUserTechnicalId,
                    landscape.getName()
            );
            errorMessages.add(errorMessage);
        }
    }

    /**
     * An archived landscape rejects every operation, UNDEFINED included, and the message names the
     * operation by its title.
     */
    private void validateArchivedLandscape(List<String> errorMessages, Landscape landscape, Operation operation) {
        if (landscape.isArchived()) {
            String errorMessage = String.format(
                    "Operation '%s' cannot be performed because the associated object relates to archived landscape '%s'." +
                            " Operations to archived landscapes are not allowed.",
                    operation.title, landscape.getName()
            );
            errorMessages.add(errorMessage);
        }
    }

    /**
     * The ticket is judged only by its main landscape. A missing landscape throws
     * ApplicationException at once and drops any messages already collected for other tickets.
     * Replication and archive messages are added without a ticket prefix, while the access message
     * is prefixed with the ticket's technical id.
     */
    private void validateByTicket(List<String> errorMessages, Ticket ticket, Operation operation, String organizationId, String currentUserTechnicalId, boolean batchMode) {
        Landscape landscape = getLandscape(ticket.getMainLandscapeId(), organizationId, batchMode);
        validateReplicationLandscape(errorMessages, landscape, operation, currentUserTechnicalId);
        validateArchivedLandscape(errorMessages, landscape, operation);

        if (!checkIfUserCanWorkWithLandscape(landscape, currentUserTechnicalId)) {
            String errorMessage = String.format("Ticket %s can't be used because: %s", ticket.getTechnicalTicketId(), getErrorMessage(landscape, currentUserTechnicalId));
            errorMessages.add(errorMessage);
        }
    }

    /**
     * Private overload used by the public single-transport check and by
     * checkIfUserCanWorkWithTransport; it resolves the organization and user in non-batch mode and
     * loads the transport for that organization.
     */
    private void validateByTransportId(List<String> errorMessages, String transportId, Operation operation) {
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userSearchService.retrieveCurrentUserTechnicalId(batchMode);

        Transport transport = this.transportDao.getByIdAndOrganizationId(transportId, organizationId, batchMode);
        validateByTransport(errorMessages, transport, operation, organizationId, currentUserTechnicalId, batchMode);
    }

    /**
     * Mirrors validateByTicket, but uses the transport's landscape id and prefixes the access
     * message with the technical transport id.
     */
    private void validateByTransport(List<String> errorMessages, Transport transport, Operation operation, String organizationId, String currentUserTechnicalId, boolean batchMode) {
        Landscape landscape = getLandscape(transport.getLandscapeId(), organizationId, batchMode);
        validateReplicationLandscape(errorMessages, landscape, operation, currentUserTechnicalId);
        validateArchivedLandscape(errorMessages, landscape, operation);

        if (!checkIfUserCanWorkWithLandscape(landscape, currentUserTechnicalId)) {
            String errorMessage = String.format(
                    "Transport %s can't be used because: %s",
                    transport.getTechnicalTransportId(),
                    getErrorMessage(landscape, currentUserTechnicalId)
            );
            errorMessages.add(errorMessage);
        }
    }

    /**
     * Counterpart for releases: loads the release for the organization in non-batch mode before
     * checking it.
     */
    private void validateByReleaseId(List<String> errorMessages, String releaseId, Operation operation) {
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId(batchMode);
        String currentUserTechnicalId = userSearchService.retrieveCurrentUserTechnicalId(batchMode);

        Release release = this.releaseDao.getByIdAndOrganizationId(releaseId, organizationId, batchMode);
        validateByRelease(errorMessages, release, operation, organizationId, currentUserTechnicalId, batchMode);
    }

    /**
     * Ticket messages go into a separate list so they can be wrapped into one message for the
     * release. Example: if tickets T1 and T2 are both denied on landscape L for user u, the result
     * is "Release R didn't passed validation:", a line separator, then "Ticket T1 can't be used
     * because: User u is not allowed to work with landscape L, Ticket T2 can't be used because:
     * ...".
     */
    private void validateByRelease(List<String> errorMessages, Release release, Operation operation, String organizationId, String currentUserTechnicalId, boolean batchMode) {
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setReleaseIds(Collections.singletonList(release.getId()));
        List<Ticket> tickets = this.ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);

        List<String> errorMessagesOfTheRelease = new ArrayList<>();
        for (Ticket ticket : tickets) {
            validateByTicket(errorMessagesOfTheRelease, ticket, operation, organizationId, currentUserTechnicalId, batchMode);
        }
        if (!errorMessagesOfTheRelease.isEmpty()) {
            errorMessages.add(String.format("Release %s didn't passed validation:%n%s", release.getTitle(), StringUtils.join(errorMessagesOfTheRelease, ", ")));
        }
    }

    /**
     * A missing landscape raises ApplicationException rather than ObjectNotFoundException, so
     * callers see the same exception type as for rule violations.
     */
    private Landscape getLandscape(String id, String organizationId, boolean batchMode) {
        Landscape landscape = this.landscapeDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (landscape == null) {
            throw new ApplicationException(String.format("Can't find landscape by id %s", id));
        }
        return landscape;
    }

    /**
     * Joins all messages with a semicolon and newline into one exception; for example ["a", "b"]
     * becomes "a;\nb". An empty list returns normally, which is how a passed check looks to
     * callers.
     */
    private void throwExceptionIfNecessary(List<String> errorMessages) {
        if (!errorMessages.isEmpty()) {
            throw new ApplicationException(StringUtils.join(errorMessages, ";\n"));
        }
    }

    /**
     * Shared access-denied text; the ticket, transport and release paths place it after their own
     * prefix.
     */
    private String getErrorMessage(Landscape landscape, String currentUserTechnicalId) {
        return String.format("User %s is not allowed to work with landscape %s", currentUserTechnicalId, landscape.getName());
    }

    /**
     * Operations a caller declares when validating; each title appears in the messages shown to
     * users.
     */
    public enum Operation {
        UNDEFINED("Undefined"),
        CREATE_RELEASE("Create release"),
        UPDATE_RELEASE("Update release"),
        COMPLETE_RELEASE("Complete"),
        ATTACH_TICKETS_TO_RELEASE("Attach tickets to release"),
        DETACH_TICKETS_FROM_RELEASE("Detach tickets from release"),
        CREATE_TICKETS_FOR_RELEASE("Create tickets for release"),
        DELETE_RELEASE("Delete release"),

        CREATE_TICKET("Create ticket"),
        UPDATE_TICKET("Update ticket"),
        ATTACH_TRACKED_OBJECTS_TO_TICKET("Attach tracked objects to ticket"),
        DETACH_TRACKED_OBJECTS_FROM_TICKET("Detach tracked objects from ticket"),
        DELETE_LINKS_TO_TRACKED_OBJECTS_FROM_TICKET("Delete links to tracked objects from ticket"),
        ATTACH_ALERTS_TO_TICKET("Attach alerts to ticket"),
        ATTACH_LAST_TRACKED_OBJECT_VERSIONS_TO_TICKET("Attach last tracked object versions to ticket"),
        ATTACH_DEPENDENT_OBJECTS_TO_TICKET("Attach dependent objects to ticket"),
        MOVE_TICKET_TO_PREV_STAGE("Move ticket to prev stage"),
        MOVE_TICKET_TO_NEXT_STAGE("Move ticket to next stage"),
        MOVE_TICKETS_TO_DEVELOPMENT("Move tickets to development"),
        START_TRANSPORTS_FOR_TICKETS("Start transports for tickets"),
        FINISH_TRANSPORTS_FOR_TICKETS("Finish transports for tickets"),
        CANCEL_TICKET("Cancel ticket"),
        RESOLVE_TICKETS_IN_BATCH_MODE("Resolve tickets in batch mode"),
        LOOKUP_TESTCASES_FOR_TICKET("Lookup test cases for ticket"),
        LINK_TICKET_WITH_TESTCASES("Link ticket with test cases"),
        BUILD_TICKET_REPORT("Build ticket report"),
        DELETE_TICKET_REPORT("Delete ticket report"),
        MIGRATE_TRANSPORT_CONFIGURATIONS("Migrate transport configurations"),
        DELETE_TICKET("Delete ticket"),

        UPDATE_TRANSPORT_CONFIGURATION_WITH_STATIC_VALUES("Update transport configuration with static values"),
        UPDATE_TRANSPORT_STATUS("Update transport status"),
        START_REVIEW("Start review"),
        MIGRATE_PASSWORDS("Migrate passwords"),
        SYNC_CTS_TRANSPORT_ENTRIES("Sync CTS transport results"),
        CREATE_TRANSPORT_WITH_LATEST_VERSIONS("Create transport with latest versions"),
        VALIDATE_TRANSPORT("Validate transport"),
        IMPORT_TRANSPORT("Import transport"),
        ROLLBACK_TRANSPORT("Rollback transport"),
        COMPLETE_TRANSPORT("Complete transport"),
        IMPORT_TRANSPORTS_IN_BATCH("Import transports in batch"),
        ROLLBACK_TRANSPORTS_IN_BATCH("Rollback transports in batch"),
        COMPLETE_BATCH_IMPORT("Complete batch import"),
        SKIP_IMPORT("Skip import"),
        SAVE_TRANSPORT_CONFIGURATION("Save transport configuration"),
        BATCH_UPDATE_TRANSPORT_CONFIGURATIONS("Batch update transport configurations"),
        DELETE_TRANSPORT("Delete transport"),

        CHECK_SECURITY_CONTENT("Check security content"),

        ENABLE_SCHEDULED_IMPORT_FOR_TRANSPORT("Enable scheduled import for transport"),

        DISABLE_SCHEDULED_IMPORT_FOR_TRANSPORT("Disable scheduled import for transport"),

        PROCESS_APPROVAL("Process approval"),

        START_REPLICATION("Start replication");

        @Getter
        private String title;

        Operation(String title) {
            this.title = title;
        }

        /**
         * Whitelist of operations allowed on replication-enabled landscapes; anything else, such
         * as CREATE_TICKET or MOVE_TICKET_TO_PREV_STAGE, is rejected there. A new list is built on
         * each call, so changes to a returned list do not affect later calls. UNDEFINED is on the
         * list, so the boolean check methods never fail because of the replication rule.
         */
        public static List<Operation> manualOperationsAllowedForReplicationLandscapes() {
            return Arrays.asList(
                    UNDEFINED,
                    START_REPLICATION,
                    CANCEL_TICKET,
                    MOVE_TICKET_TO_NEXT_STAGE,
                    BUILD_TICKET_REPORT,
                    DELETE_TICKET_REPORT,
                    DELETE_TICKET,

                    UPDATE_TRANSPORT_CONFIGURATION_WITH_STATIC_VALUES,
                    UPDATE_TRANSPORT_STATUS,
                    VALIDATE_TRANSPORT,
                    IMPORT_TRANSPORT,
                    ROLLBACK_TRANSPORT,
                    COMPLETE_TRANSPORT,
                    SAVE_TRANSPORT_CONFIGURATION,
                    BATCH_UPDATE_TRANSPORT_CONFIGURATIONS,
                    DELETE_TRANSPORT,

                    CHECK_SECURITY_CONTENT
            );
        }
    }

}
