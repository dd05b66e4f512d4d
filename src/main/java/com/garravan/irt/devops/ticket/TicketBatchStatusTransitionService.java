/*
 * Finds the tickets whose active transports share one transport batch and moves them through
 * status transitions together. Each lookup reads a ticket's batch id from its active transports,
 * then getTicketsOfTransportBatches turns batch ids into tickets through active transports and
 * transport-to-ticket links. The read methods return selection DTOs or short infos, where a
 * RESOLVE request is suggested as TO_DEVELOPMENT for any ticket with a non-imported transport. The
 * write methods hand each transition to TicketStatusTransitionService, and
 * transitionTicketsThatAreReady acts only on batches whose every ticket was requested and is
 * eligible, returning the rest for a user decision.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.ticket.dto.TicketTransition;
import com.garravan.irt.devops.ticket.dto.request.ResolveTicketInBatchModeRequest;
import com.garravan.irt.devops.ticket.dto.response.BatchTicketsResolutionResult;
import com.garravan.irt.devops.ticket.dto.response.TicketDtoForTicketTransitionSelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transitions Tickets whose active Transports belong to the same transport batch.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class TicketBatchStatusTransitionService {

    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    /**
     * Every status change is delegated to this service; this class only chooses which of its
     * methods to call and for which ticket.
     */
    private final TicketStatusTransitionService ticketStatusTransitionService;
    private final TicketSearchService ticketSearchService;
    private final TicketModelInitializationService ticketModelInitializationService;

    /**
     * Builds the selection list for the whole batch of the given ticket, including that ticket
     * itself. It returns an empty list when no active transport has a batch id, and throws when
     * the active transports carry more than one batch id. Each entry pairs the ticket with its
     * transports, a suggested transition, a flag that is true when all its transports are
     * imported, and a flag telling whether the batch holds more than one ticket.
     */
    public List<TicketDtoForTicketTransitionSelection> getTicketsForBatchResolution(
            String ticketId,
            String organizationId,
            TicketTransition ticketTransition
    ) {
        log.debug("#getTicketsForBatchResolution(String ticketId, String organizationId, TicketTransition ticketTransition): {}, {}, {}", ticketId, organizationId, ticketTransition);
        boolean batchMode = false;
        Ticket initialTicket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, batchMode, false);

        Set<String> batchIdsOfActiveTransports = getBatchIdsOfActiveTransports(initialTicket.getTransports());
        if (CollectionUtils.isEmpty(batchIdsOfActiveTransports)) {
            // none of the active transports has a batch id
            return Collections.emptyList();
        } else if (batchIdsOfActiveTransports.size() > 1) {
            // Two batch ids would make the batch ambiguous, so this method refuses to choose one.
            // getTicketsRelatedToTheSameBatch, by contrast, only logs this case.
            throw new IllegalStateException(String.format(
                    "%d batchIds are found among active transports of the Ticket '%s': %s",
                    batchIdsOfActiveTransports.size(), initialTicket.getTechnicalTicketId(), batchIdsOfActiveTransports
            ));
        }
        String batchId = batchIdsOfActiveTransports.iterator().next();

        // getOrDefault covers a batch whose transports have no linked tickets, in which case the
        // returned map has no entry for it.
        List<Ticket> tickets = getTicketsOfTransportBatches(Set.of(batchId), organizationId, batchMode)
                .getOrDefault(batchId, Collections.emptyList());

        List<TicketDtoForTicketTransitionSelection> ticketDtoForTicketTransitionSelectionList = new ArrayList<>();
        for (Ticket ticket: tickets) {
            // For example, a ticket with one IMPORTED transport and one transport in any other
            // status gives true here. A requested RESOLVE then becomes a suggested TO_DEVELOPMENT,
            // and the ready flag below is false.
            boolean ticketHasNotImportedActiveTransports = isTicketHasNotImportedActiveTransports(ticket);

            TicketTransition suggestedTicketTransition = defineSuggestedTicketTransition(ticketTransition, ticketHasNotImportedActiveTransports);
            ticketDtoForTicketTransitionSelectionList.add(
                    new TicketDtoForTicketTransitionSelection(
                            new TicketShortInfo(ticket),
                            ticket.getTransports(),
                            suggestedTicketTransition,
                            !ticketHasNotImportedActiveTransports,
                            tickets.size() > 1
                    )
            );
        }
        return ticketDtoForTicketTransitionSelectionList;
    }

    /**
     * Returns the other tickets of the initial ticket's batch as short infos, filtering the
     * initial ticket out by id. The caller must pass a ticket whose transports are already loaded.
     */
    public List<TicketShortInfo> getTicketsRelatedToTheSameBatch(Ticket initialTicket, String organizationId) {
        log.debug("#getTicketsRelatedToTheSameBatch(Ticket initialTicket, String organizationId): {}, {}", initialTicket, organizationId);
        boolean batchMode = false;
        Set<String> batchIdsOfActiveTransports = getBatchIdsOfActiveTransports(initialTicket.getTransports());
        if (CollectionUtils.isEmpty(batchIdsOfActiveTransports)) {
            // none of the active transports has a batch id
            return Collections.emptyList();
        } else if (batchIdsOfActiveTransports.size() > 1) {
            // Only a warning is logged here. The id taken below is then whichever one the set's
            // iterator yields first, and that order is not defined for the set built by
            // Collectors.toSet.
            log.warn("{} batchIds are found among active transports of the Ticket {}: {}", batchIdsOfActiveTransports.size(), initialTicket.getTechnicalTicketId(), batchIdsOfActiveTransports);
        }
        String batchId = batchIdsOfActiveTransports.iterator().next();
        return getTicketsOfTransportBatches(Set.of(batchId), organizationId, batchMode)
                .getOrDefault(batchId, Collections.emptyList())
                .stream()
                .filter(ticket -> !initialTicket.getId().equals(ticket.getId()))
                .map(TicketShortInfo::new)
                .collect(Collectors.toList());
    }

    /**
     * Applies each requested transition in request order with no batch or readiness checks. The
     * count grows only for RESOLVE, TO_DEVELOPMENT and CANCEL; SKIP and any other value leave the
     * ticket unchanged and uncounted. An exception from a transition stops the remaining items.
     */
    @Transactional
    public int resolveTicketsInTheSameBatch(
            ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest,
            String organizationId,
            String currentUserName,
            String currentUserEmail
    ) {
        log.debug("#resolveTicketsInTheSameBatch(ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest, String organizationId, String currentUserName, String currentUserEmail): {}, {}, {}, {}", resolveTicketInBatchModeRequest, organizationId, currentUserName, currentUserEmail);
        int numberOfTicketsThatChangedStatus = 0;
        for (ResolveTicketInBatchModeRequest.Item item : resolveTicketInBatchModeRequest.getItems()) {
            if (applyTicketTransition(item.getTicketId(), item.getTicketTransition(), organizationId, currentUserName, currentUserEmail)) {
                numberOfTicketsThatChangedStatus++;
            }
        }
        return numberOfTicketsThatChangedStatus;
    }

    /**
     * Transitions the requested Tickets whose transport batch contains only Tickets that are ready for the
     * transition (every Ticket of the batch has a requested transition, and none requested to be resolved
     * has not imported active transports).
     * For all Tickets of the other batches a {@link TicketDtoForTicketTransitionSelection} is returned so
     * that the user can decide about them.
     */
    @Transactional
    public BatchTicketsResolutionResult transitionTicketsThatAreReady(
            ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest,
            String organizationId,
            String currentUserName,
            String currentUserEmail
    ) {
        log.debug("#transitionTicketsThatAreReady(ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest, String organizationId, String currentUserName, String currentUserEmail): {}, {}, {}, {}", resolveTicketInBatchModeRequest, organizationId, currentUserName, currentUserEmail);

        // The LinkedHashMap keeps request order. If a ticket id appears twice, the later item's
        // transition replaces the earlier one.
        Map<String, TicketTransition> ticketIdToRequestedTransition = new LinkedHashMap<>();
        for (ResolveTicketInBatchModeRequest.Item item : resolveTicketInBatchModeRequest.getItems()) {
            ticketIdToRequestedTransition.put(item.getTicketId(), item.getTicketTransition());
        }

        // Ids that the ticket search does not return are simply missing from this list.
        List<Ticket> requestedTickets = getTicketsWithActiveTransports(ticketIdToRequestedTransition.keySet(), organizationId);

        List<String> notFoundTicketIds = new ArrayList<>(ticketIdToRequestedTransition.keySet());
        // This is a set difference. For example, a request for A, B and C where the search returns
        // A and C leaves notFoundTicketIds as [B].
        notFoundTicketIds.removeAll(Utils.getValuesSet(requestedTickets, AbstractEntity::getId));
        if (CollectionUtils.isNotEmpty(notFoundTicketIds)) {
            log.warn("{} of {} requested tickets were not found and are left untouched: {}", notFoundTicketIds.size(), ticketIdToRequestedTransition.size(), notFoundTicketIds);
        }

        // get batch ids of active transports of the requested tickets
        Map<String, String> ticketIdToBatchId = new LinkedHashMap<>();
        for (Ticket requestedTicket : requestedTickets) {
            // This throws IllegalStateException when a requested ticket spans two batches, which
            // aborts the whole call, including the transitions already applied in this
            // transaction.
            String batchId = getBatchIdOfActiveTransports(requestedTicket);
            // A ticket without a batch id gets no entry here, and the loop below treats it as a
            // batch of its own.
            if (batchId != null) {
                ticketIdToBatchId.put(requestedTicket.getId(), batchId);
            }
        }

        // load once all tickets of all relevant batches
        Map<String, List<Ticket>> batchIdToTickets = getTicketsOfTransportBatches(new LinkedHashSet<>(ticketIdToBatchId.values()), organizationId, false);

        List<String> transitionedTicketIds = new ArrayList<>();
        // deduplicated tickets which require a user decision, because they are either not ready for the
        // requested transition, or they belong to a batch together with such a ticket
        Map<String, TicketDtoForTicketTransitionSelection> ticketIdToTicketRequiringDecision = new LinkedHashMap<>();
        for (Ticket requestedTicket : requestedTickets) {
            String batchId = ticketIdToBatchId.get(requestedTicket.getId());
            // The singleton fallback also applies when the batch id has no entry in the loaded
            // map, so readiness then depends only on the requested ticket itself.
            List<Ticket> ticketsOfBatch = batchId != null
                    ? batchIdToTickets.getOrDefault(batchId, Collections.singletonList(requestedTicket))
                    : Collections.singletonList(requestedTicket);

            TicketTransition requestedTransition = ticketIdToRequestedTransition.get(requestedTicket.getId());
            // Readiness is checked once for each requested member of a batch, against the same
            // preloaded list and map, so every member of a batch gets the same answer. For
            // example, batch {A, B} with A:RESOLVE (all transports imported) and B:CANCEL
            // transitions both tickets. If only A is requested, B has no transition, so A and B
            // both go to the decision map.
            if (isReadyToBeTransitioned(ticketsOfBatch, ticketIdToRequestedTransition)) {
                if (applyTicketTransition(requestedTicket.getId(), requestedTransition, organizationId, currentUserName, currentUserEmail)) {
                    transitionedTicketIds.add(requestedTicket.getId());
                }
            } else {
                // This flag marks the DTOs of a batch with more than one ticket, telling the user
                // the decision affects its neighbours too.
                boolean partOfTransportBatch = ticketsOfBatch.size() > 1;
                for (Ticket ticketOfBatch : ticketsOfBatch) {
                    // putIfAbsent keeps the first DTO per ticket, because each requested member of
                    // an unready batch adds the whole batch again. The suggestion comes from the
                    // looped requested ticket's transition. An unrequested member therefore gets
                    // the transition of the first requested ticket of its batch.
                    ticketIdToTicketRequiringDecision.putIfAbsent(
                            ticketOfBatch.getId(),
                            buildTicketDtoForTicketTransitionSelection(ticketOfBatch, requestedTransition, partOfTransportBatch)
                    );
                }
            }
        }

        // The three lists are the transitioned ids, the deduplicated tickets needing a decision,
        // and the requested ids that were not found.
        return new BatchTicketsResolutionResult(
                transitionedTicketIds,
                new ArrayList<>(ticketIdToTicketRequiringDecision.values()),
                notFoundTicketIds
        );
    }

    /**
     * Only active transports with a non-null batch id count, and the set collapses repeats. For
     * example, three active transports in batch X plus one inactive transport in batch Y give {X}.
     */
    private Set<String> getBatchIdsOfActiveTransports(List<Transport> transports) {
        return transports
                .stream()
                .filter(transport -> transport.isActive() && transport.getBatchId() != null)
                .map(Transport::getBatchId)
                .collect(Collectors.toSet());
    }

    /**
     * Loads all active transports which belong to the given transport batches, together with the tickets
     * which are linked to those transports, grouped by the id of the transport batch.
     */
    private Map<String, List<Ticket>> getTicketsOfTransportBatches(Set<String> batchIds, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(batchIds)) {
            return Collections.emptyMap();
        }

        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setBatchIds(new ArrayList<>(batchIds));
        transportSearchCriteria.setActive(true);
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        Map<String, String> transportIdToBatchId = Utils.buildMapFromList(transports, AbstractEntity::getId, Transport::getBatchId);

        List<TransportToTicketLink> transportToTicketLinks = transportDao.selectTransportToTicketLinksByTransportIds(new ArrayList<>(transportIdToBatchId.keySet()), batchMode);

        Map<String, Set<String>> batchIdToTicketIds = new LinkedHashMap<>();
        Set<String> ticketIdsOfAllBatches = new LinkedHashSet<>();
        for (TransportToTicketLink transportToTicketLink : transportToTicketLinks) {
            String batchIdOfLinkedTransport = transportIdToBatchId.get(transportToTicketLink.getTransportId());
            // A ticket linked through several transports of one batch is kept once, because the
            // values are LinkedHashSets.
            batchIdToTicketIds.computeIfAbsent(batchIdOfLinkedTransport, batchIdOfGroup -> new LinkedHashSet<>()).add(transportToTicketLink.getTicketId());
            ticketIdsOfAllBatches.add(transportToTicketLink.getTicketId());
        }

        // When there are no links, the ticket search is skipped, because it would be given an
        // empty id list.
        if (CollectionUtils.isEmpty(ticketIdsOfAllBatches)) {
            return Collections.emptyMap();
        }

        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(new ArrayList<>(ticketIdsOfAllBatches));
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        // initActiveTransports runs before any transport of these tickets is read, and the
        // readiness and suggestion checks rely on those transports.
        ticketModelInitializationService.initActiveTransports(tickets, organizationId);
        Map<String, Ticket> ticketIdToTicket = Utils.buildIdToObjectMap(tickets, AbstractEntity::getId);

        Map<String, List<Ticket>> batchIdToTickets = new LinkedHashMap<>();
        // Ids that the ticket search did not return are dropped by the nonNull filter. A batch
        // whose linked tickets were all dropped maps to an empty list.
        batchIdToTicketIds.forEach((batchIdOfGroup, ticketIdsOfGroup) -> batchIdToTickets.put(
                batchIdOfGroup,
                ticketIdsOfGroup.stream()
                        .map(ticketIdToTicket::get)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList())
        ));
        return batchIdToTickets;
    }

    // A Ticket is ready for RESOLVE only when all of its active transports are already imported
    private boolean isTicketHasNotImportedActiveTransports(Ticket ticket) {
        // The loop stops at the first transport whose status is not IMPORTED, and a null status
        // counts as not imported. A ticket with no transports gives false, so it counts as ready
        // for RESOLVE.
        boolean ticketHasNotImportedActiveTransports = false;
        for (Transport activeTransport : ticket.getTransports()) {
            if (!TransportStatus.IMPORTED.equals(activeTransport.getStatus())) {
                ticketHasNotImportedActiveTransports = true;
                break;
            }
        }
        return ticketHasNotImportedActiveTransports;
    }

    /**
     * Only RESOLVE is replaced; TO_DEVELOPMENT, CANCEL and SKIP pass through unchanged.
     */
    private TicketTransition defineSuggestedTicketTransition(TicketTransition ticketTransition, boolean ticketHasNotImportedActiveTransports) {
        TicketTransition suggestedTicketTransition = ticketTransition;
        if (ticketTransition == TicketTransition.RESOLVE && ticketHasNotImportedActiveTransports) {
            suggestedTicketTransition = TicketTransition.TO_DEVELOPMENT;
        }
        return suggestedTicketTransition;
    }

    /**
     * Returns whether a status-changing call was made; the callers count or record a ticket only
     * on true. A null transition makes the switch throw NullPointerException.
     */
    private boolean applyTicketTransition(String ticketId, TicketTransition ticketTransition, String organizationId, String currentUserName, String currentUserEmail) {
        switch (ticketTransition) {
            case RESOLVE: {
                ticketStatusTransitionService.moveTicketToNextStage(ticketId, organizationId, currentUserName);
                return true;
            }
            case TO_DEVELOPMENT: {
                ticketStatusTransitionService.moveTicketToPrevStage(ticketId, organizationId, currentUserName, currentUserEmail);
                return true;
            }
            case CANCEL:
                ticketStatusTransitionService.cancelTicket(ticketId, organizationId, currentUserName, currentUserEmail);
                return true;
            case SKIP:
                log.debug("Ticket {} keeps its status because it was skipped by the user", ticketId);
                return false;
            default:
                return false;
        }
    }

    /**
     * Loads the requested tickets and initializes their active transports; an empty id collection
     * returns early without a query.
     */
    private List<Ticket> getTicketsWithActiveTransports(Collection<String> ticketIds, String organizationId) {
        if (CollectionUtils.isEmpty(ticketIds)) {
            return Collections.emptyList();
        }
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(new ArrayList<>(ticketIds));
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, false);
        ticketModelInitializationService.initActiveTransports(tickets, organizationId);
        return tickets;
    }

    /**
     * Applies the same single-batch rule as getTicketsForBatchResolution, but returns null instead
     * of an empty result when no active transport has a batch id.
     */
    private String getBatchIdOfActiveTransports(Ticket ticket) {
        Set<String> batchIdsOfActiveTransports = getBatchIdsOfActiveTransports(ticket.getTransports());
        if (CollectionUtils.isEmpty(batchIdsOfActiveTransports)) {
            // none of the active transports has a batch id
            return null;
        } else if (batchIdsOfActiveTransports.size() > 1) {
            throw new IllegalStateException(String.format(
                    "%d batchIds are found among active transports of the Ticket '%s': %s",
                    batchIdsOfActiveTransports.size(), ticket.getTechnicalTicketId(), batchIdsOfActiveTransports
            ));
        }
        return batchIdsOfActiveTransports.iterator().next();
    }

    // returns `true` when every ticket of the batch has a requested transition and no ticket requested
    // to be resolved has not imported active transports
    private boolean isReadyToBeTransitioned(List<Ticket> ticketsOfBatch, Map<String, TicketTransition> ticketIdToRequestedTransition) {
        // Stops at the first failing ticket, and an empty list of tickets counts as ready.
        for (Ticket ticketOfBatch : ticketsOfBatch) {
            TicketTransition requestedTransition = ticketIdToRequestedTransition.get(ticketOfBatch.getId());
            if (requestedTransition == null) {
                return false;
            }
            if (requestedTransition == TicketTransition.RESOLVE && isTicketHasNotImportedActiveTransports(ticketOfBatch)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a DTO the same way as getTicketsForBatchResolution. The suggestion is derived from
     * the transition passed in, which is not necessarily the one requested for this ticket.
     */
    private TicketDtoForTicketTransitionSelection buildTicketDtoForTicketTransitionSelection(Ticket ticket, TicketTransition requestedTicketTransition, boolean partOfTransportBatch) {
        boolean ticketHasNotImportedActiveTransports = isTicketHasNotImportedActiveTransports(ticket);
        return new TicketDtoForTicketTransitionSelection(
                new TicketShortInfo(ticket),
                ticket.getTransports(),
                defineSuggestedTicketTransition(requestedTicketTransition, ticketHasNotImportedActiveTransports),
                !ticketHasNotImportedActiveTransports,
                partOfTransportBatch
        );
    }

}
