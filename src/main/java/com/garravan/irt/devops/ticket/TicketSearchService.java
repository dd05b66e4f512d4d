/*
 * Loads tickets for an organization and fills in their associated data before returning them.
 * findTicketByIdOrTechnicalId resolves a ticket by primary id or technical id, and
 * getFullyInitializedTicketById builds on it. It attaches landscapes, tracked objects, tags, test
 * cases with message counts, the last testing template run, alerts, transports, relations and the
 * release to that one ticket object. The filter and criteria searches load a list from the DAO and
 * then run only the initializers their flags ask for. getTicketsByTransports works the other way
 * round, loading the tickets linked to given transports and attaching each ticket's transports.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.dto.response.GetTicketsByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.AlertSearchService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.TestCaseSearchService;
import com.garravan.irt.dao.service.TestingTemplateRunSearchService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.getValuesList;
import static java.lang.String.format;
import static java.util.Collections.singletonList;

/**
 * Lombok's all-args constructor takes every final field below, and Spring injects the dependencies
 * through it.
 */
@Service
@AllArgsConstructor
@Slf4j
public class TicketSearchService {

    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final ReleaseDao releaseDao;

    private final LandscapeSearchService landscapeSearchService;

    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final TicketModelInitializationService ticketModelInitializationService;
    private final TransportModelInitializationService transportModelInitializationService;
    private final TestCaseSearchService testCaseSearchService;
    private final AlertSearchService alertSearchService;
    private final TestingTemplateRunSearchService testingTemplateRunSearchService;

    /**
     * Tries the value as a primary id first and only then as a technical id. It never returns
     * null: a miss ends in ObjectNotFoundException, and an ambiguous technical id ends in
     * ApplicationException.
     */
    public Ticket findTicketByIdOrTechnicalId(String idOrTechnicalId, String organizationId, boolean batchMode) {
        log.debug(
            "#findTicketByIdOrTechnicalId(String idOrTechnicalId, String organizationId, boolean batchMode): {}, {}, {}",
            idOrTechnicalId,
            organizationId,
            batchMode
        );

        Ticket ticket = ticketDao.getByIdAndOrganizationId(idOrTechnicalId, organizationId, batchMode);

        // The primary-id lookup missed, so the value is searched as a technical ticket id within
        // the same organization.
        if (ticket == null) {
            TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
            ticketSearchCriteria.setTechnicalTicketIds(singletonList(idOrTechnicalId));
            List<Ticket> foundTickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
            if (CollectionUtils.isNotEmpty(foundTickets)) {
                // Technical ids are treated as unique per organization, so two or more matches are
                // refused rather than picking one.
                if (foundTickets.size() > 1) {
                    throw new ApplicationException(
                        format(
                            "Found more than one ticket with id '%s' for your organization, but Technical Ticket Id must be unique",
                            idOrTechnicalId
                        )
                    );
                }
                ticket = foundTickets.get(0);
            }
        }

        // Reached with null both when the primary lookup missed and the technical search returned
        // an empty list.
        if (ticket == null) {
            throw new ObjectNotFoundException(format("Cannot find ticket by %s", idOrTechnicalId));
        }
        return ticket;
    }

    /**
     * Mutates and returns the ticket found by findTicketByIdOrTechnicalId, setting each
     * association in turn. Several steps reuse results from earlier ones: tracked objects feed the
     * tags and the coverage flags, and transports are loaded before the coverage flags are
     * computed.
     */
    public Ticket getFullyInitializedTicketById(String ticketIdOrTechnicalTicketId, String organizationId, boolean initActiveTransportsInfo, boolean batchMode) {
        log.debug(
            "#getFullyInitializedTicketById(String ticketIdOrTechnicalTicketId, String organizationId, boolean initActiveTransportsInfo, boolean batchMode): {}, {}, {}, {}",
            ticketIdOrTechnicalTicketId,
            organizationId,
            initActiveTransportsInfo,
            batchMode
        );

        Ticket ticket = findTicketByIdOrTechnicalId(ticketIdOrTechnicalTicketId, organizationId, batchMode);

        // Only DEVELOPMENT and MIGRATION tickets get landscapes. MIGRATION loads source, target
        // and migration landscapes, and any other type leaves all three unset.
        switch (ticket.getTicketType()) {
            case DEVELOPMENT:
                ticket.setTargetLandscape(
                    landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getTargetLandscapeId(), organizationId, batchMode)
                );
                break;
            case MIGRATION:
                ticket.setSourceLandscape(
                    landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getSourceLandscapeId(), organizationId, batchMode)
                );
                ticket.setTargetLandscape(
                    landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getTargetLandscapeId(), organizationId, batchMode)
                );
                ticket.setMigrationLandscape(
                    landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getMigrationLandscapeId(), organizationId, batchMode)
                );
                break;
        }

        // This list is kept, because the tag merge and the transport-coverage step below both walk
        // the same TrackedObject instances.
        List<TrackedObject> trackedObjects = ticketTrackedObjectsSearchService.findLatestTrackedObjectsForTicket(ticket.getId(), true, organizationId, batchMode);
        ticket.setCttProObjects(trackedObjects);

        // Collects non-technical tags from tracked objects attached to the ticket, keyed by tag id
        // so a tag shared by several objects is added once. A null attached flag counts as not
        // attached. Example: attached objects tagged {T1, T2} and {T1} add T1 and T2 once each.
        Map<String, Tag> tagMap = new HashMap<>();
        for (TrackedObject trackedObject : trackedObjects) {
            if (Boolean.TRUE.equals(trackedObject.getAttachedToTicket())) {
                for (Tag tag : trackedObject.getTags()) {
                    if (!tag.isTechnical()) {
                        tagMap.putIfAbsent(tag.getId(), tag);
                    }
                }
            }
        }
        ticket.getTags().addAll(tagMap.values());

        // Each test case is loaded individually without messages. The message counts are then
        // fetched in bulk for the same id list.
        List<String> testCaseIdsAttachedToTestingTemplate =
            testCaseDao.selectTestCaseIdsByTestingTemplateId(ticket.getTestingTemplateId(), batchMode);
        List<TestCase> testCases = new ArrayList<>();
        for (String testCaseId : testCaseIdsAttachedToTestingTemplate) {
            TestCase testCase = testCaseSearchService.getTestCaseWithoutMessages(testCaseId, organizationId, batchMode);
            testCases.add(testCase);
        }

        // One inbound and one outbound count query cover all test case ids, and TestCase helpers
        // distribute the results onto the loaded cases.
        TestCase.fillInboundCount(testCases, messageDao.selectInboundCountByTestCaseIds(testCaseIdsAttachedToTestingTemplate, batchMode));
        TestCase.fillOutboundCount(testCases, messageDao.selectOutboundCountByTestCaseIds(testCaseIdsAttachedToTestingTemplate, batchMode));
        ticket.setTestCases(testCases);

        TestingTemplateRun testingTemplateRun = testingTemplateRunSearchService.getLastTestingTemplateRunByTestingTemplateId(ticket.getTestingTemplateId(), organizationId, false, batchMode);
        ticket.setLastTestingTemplateRun(testingTemplateRun);

        ticket.setAlerts(alertSearchService.getByTicketId(ticket.getId(), organizationId, batchMode));

        // Transports are resolved in two steps: the ids linked to the ticket, then the full
        // transports through an organization-scoped criteria search.
        List<String> transportIds = transportDao.getTransportIdsByTicketId(ticket.getId(), batchMode);
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setTransportIds(transportIds);

        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);

        // Built from the transports as loaded from the DAO, before the list is handed to the
        // model-initialization call on the next line.
        Map<String, Set<String>> agentIdToSourceTrackedObjectIdsLinkedToActiveTransports =
                extractAgentIdToSourceTrackedObjectIdsLinkedToActiveTransports(transports);

        transportModelInitializationService.filterPiCtsRootTransportsAndInitTheirChildItemsIfNeeds(transports);

        // Coverage flags are set only for tickets in IN_TRANSPORT status. An object is skipped if
        // it is outside the integration directory and repository registries, if its type is itself
        // a transport object type, or if its agent has no entry in the map. Skipped objects keep
        // their existing flag. Example: agent A maps to {o1}, so o1 on A becomes true, o2 on A
        // false, and o3 on agent B is untouched.
        if (TicketStatus.IN_TRANSPORT.equals(ticket.getStatus())) {
            for (TrackedObject trackedObject : trackedObjects) {
                RegistryType registryType = trackedObject.getObjectType().registryType();
                if (!RegistryType.INTEGRATION_DIRECTORY.equals(registryType) &&
                    !RegistryType.REPOSITORY.equals(registryType)) {
                    continue;
                }

                if (TrackedObjectType.getTransportObjectTypes().contains(trackedObject.getObjectType())) {
                    continue;
                }

                Set<String> sourceTrackedObjectIdsLinkedToActiveTransports = agentIdToSourceTrackedObjectIdsLinkedToActiveTransports.get(trackedObject.getAgentId());
                if (sourceTrackedObjectIdsLinkedToActiveTransports == null) {
                    continue;
                }

                trackedObject.setCoveredByActiveTransport(sourceTrackedObjectIdsLinkedToActiveTransports.contains(trackedObject.getId()));
            }
        }

        transportModelInitializationService.initUserDisplayedNames(transports, organizationId);
        ticket.setTransports(transports);

        // Runs only after the transports have been attached to the ticket above.
        if (initActiveTransportsInfo) {
            ticketModelInitializationService.initActiveTransportsInfo(ticket);
        }

        // All related tickets on both sides of every relation are fetched in one query. A side
        // whose ticket is not found in the organization is set to null.
        List<TicketRelation> ticketRelations = ticketDao.getTicketRelationsByTicketId(ticket.getId(), batchMode);
        Map<String, Ticket> ticketsMap = getTicketsMapByTicketRelations(ticketRelations, organizationId, batchMode);
        for (TicketRelation ticketRelation : ticketRelations) {
            ticketRelation.setFirstTicket(ticketsMap.get(ticketRelation.getFirstTicketId()));
            ticketRelation.setSecondTicket(ticketsMap.get(ticketRelation.getSecondTicketId()));
        }
        ticket.setTicketRelations(ticketRelations);

        // The release lookup uses the ticket's own organization id, not the organizationId
        // parameter.
        if (ticket.getReleaseId() != null) {
            Release release = releaseDao.getByIdAndOrganizationId(ticket.getReleaseId(), ticket.getOrganizationId(), batchMode);
            ticket.setRelease(release);
        }

        return ticket;
    }

    /**
     * batchMode is fixed to false for every initializer here. The initializers mutate the tickets
     * inside the DAO response, which is returned as is. Unlike searchByCriteria, no ticket is
     * dropped after tags are initialized.
     */
    public GetTicketsByFilterResponse getTicketsByFilter(TicketFilter ticketFilter) {
        log.debug("#getTicketsByFilter(TicketFilter ticketFilter): {}", ticketFilter);

        boolean batchMode = false;
        GetTicketsByFilterResponse getTicketsByFilterResponse = ticketDao.selectByFilter(ticketFilter, true, false);

        String organizationId = ticketFilter.getOrganizationId();
        List<Ticket> tickets = getTicketsByFilterResponse.getTickets();

        if (ticketFilter.isInitTags()) {
            ticketModelInitializationService.initTags(tickets, organizationId, batchMode);
        }

        if (ticketFilter.isInitReleases()) {
            ticketModelInitializationService.initReleases(tickets, organizationId, batchMode);
        }

        if (ticketFilter.isInitLastTestingTemplateRun()) {
            ticketModelInitializationService.initLastTestingTemplateRun(tickets, batchMode);
        }

        if (ticketFilter.isInitActiveTransportsInfo()) {
            ticketModelInitializationService.initActiveTransportsInfo(tickets, organizationId);
        }

        return getTicketsByFilterResponse;
    }

    public List<TicketShortInfo> searchShortInfosByCriteria(TicketSearchCriteria ticketSearchCriteria) {
        log.debug("#searchShortInfosByCriteria(TicketSearchCriteria ticketSearchCriteria): {}", ticketSearchCriteria);
        return ticketDao.searchShortInfosByCriteria(ticketSearchCriteria, false);
    }

    public List<Ticket> searchByCriteria(TicketSearchCriteria ticketSearchCriteria, boolean batchMode) {
        log.debug("#searchByCriteria(TicketSearchCriteria ticketSearchCriteria): {}", ticketSearchCriteria);

        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        String organizationId = ticketSearchCriteria.getOrganizationId();

        // initTags returns a set of tag ids, and the tickets are then narrowed to those sharing at
        // least one of them. Later initializers see only the narrowed list. Example: returned {t1}
        // keeps a ticket tagged [t1, t2] and drops one tagged [t3].
        if (ticketSearchCriteria.isInitTags()) {
            Set<String> tagIds = ticketModelInitializationService.initTags(tickets, organizationId, batchMode);
            tickets = filterTicketsByTagIds(tickets, new ArrayList<>(tagIds));
        }

        if (ticketSearchCriteria.isInitReleases()) {
            ticketModelInitializationService.initReleases(tickets, organizationId, batchMode);
        }

        if (ticketSearchCriteria.isInitLastTestingTemplateRun()) {
            ticketModelInitializationService.initLastTestingTemplateRun(tickets, batchMode);
        }

        if (ticketSearchCriteria.isInitActiveTransportsInfo()) {
            ticketModelInitializationService.initActiveTransportsInfo(tickets, organizationId);
        }

        return tickets;
    }

    /**
     * Non-batch lookup of every ticket in the organization linked to the given tracked object.
     */
    public List<Ticket> getTicketsByTrackedObjectId(String trackedObjectId, String organizationId) {
        log.debug("#getTicketsByTrackedObjectId(String trackedObjectId, String organizationId): {}, {}", trackedObjectId, organizationId);
        return ticketDao.getByTrackedObjectIdAndOrganizationId(trackedObjectId, organizationId, false);
    }

    /**
     * Ids from both sides of every relation go into one set, so a ticket in several relations is
     * queried once. The result is keyed by ticket id.
     */
    public Map<String, Ticket> getTicketsMapByTicketRelations(List<TicketRelation> ticketRelations,
                                                              String organizationId,
                                                              boolean batchMode) {
        Set<String> ticketIds = Utils.getValuesSet(ticketRelations, TicketRelation::getFirstTicketId);
        ticketIds.addAll(Utils.getValuesSet(ticketRelations, TicketRelation::getSecondTicketId));

        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(new ArrayList<>(ticketIds));

        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        return buildIdToObjectMap(tickets, AbstractEntity::getId);
    }

    /**
     * Loads the transport-to-ticket links for the given transports, then the linked tickets in one
     * query. Each ticket is given the transports it is linked to.
     */
    public List<Ticket> getTicketsByTransports(List<Transport> transports, String organizationId, boolean batchMode) {
        log.debug(
            "#getTicketsByTransports: transports size = {}, organizationId = {}, batchMode = {}",
            CollectionUtils.size(transports),
            organizationId,
            batchMode);

        List<TransportToTicketLink> transportToTicketLinks =
            transportDao.selectTransportToTicketLinksByTransportIds(getValuesList(transports, Transport::getId), batchMode);

        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(getValuesList(transportToTicketLinks, TransportToTicketLink::getTicketId));

        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        Map<String, Transport> transportIdToTransportMap = buildIdToObjectMap(transports, AbstractEntity::getId);

        // Groups the links by ticket id. Example: links (T1, tr1), (T1, tr2), (T2, tr1) give T1 →
        // [tr1, tr2] and T2 → [tr1].
        Map<String, ArrayList<Transport>> ticketIdToTransports = new HashMap<>();
        for (TransportToTicketLink transportToTicketLink : transportToTicketLinks) {
            ticketIdToTransports.computeIfAbsent(transportToTicketLink.getTicketId(), k -> new ArrayList<>())
                .add(transportIdToTransportMap.get(transportToTicketLink.getTransportId()));
        }

        for (Ticket ticket : tickets) {
            // A ticket with no links gets its own new empty list instead of a shared one.
            ticket.setTransports(ticketIdToTransports.getOrDefault(ticket.getId(), new ArrayList<>()));
        }

        return tickets;
    }

    /**
     * Maps each source agent id to the tracked object ids of SOURCE items in active transports of
     * the qualifying kinds. getFullyInitializedTicketById uses the result to decide
     * coveredByActiveTransport.
     */
    private static Map<String, Set<String>> extractAgentIdToSourceTrackedObjectIdsLinkedToActiveTransports(List<Transport> transports) {
        Map<String, Set<String>> agentIdToSourceTrackedObjectIdsLinkedToActiveTransports = new HashMap<>();

        for (Transport transport : transports) {
            TransportType transportType = transport.getTransportType();
            // A transport is kept only if its landscape is on the PRO platform and it is either
            // CTS_CHILD, or FILE on a landscape without integrated transport management. Every
            // other combination is skipped.
            if (!Platform.PRO.equals(transport.getLandscape().getPlatform()) ||
                (!TransportType.CTS_CHILD.equals(transportType) &&
                    (!TransportType.FILE.equals(transportType) ||
                        transport.getLandscape().isUseIntegratedTransportManagement()
                    )
                )) {
                continue;
            }

            if (!transport.isActive()) {
                continue;
            }

            // Transports whose landscapes share a source agent merge into one set under that
            // agent.
            String agentId = transport.getLandscape().getSourceAgentId();
            for (TransportItem transportItem : transport.getTransportItems()) {
                if (!TransportItemStatus.SOURCE.equals(transportItem.getStatus())) {
                    continue;
                }

                if (transportItem.getTrackedObjectId() == null) {
                    continue;
                }

                // An agent entry is created only when at least one item qualifies. An agent with
                // no qualifying items is absent from the map, which makes the caller leave that
                // agent's flags unchanged.
                Set<String> sourceTrackedObjectIdsLinkedToActiveTransports = agentIdToSourceTrackedObjectIdsLinkedToActiveTransports.computeIfAbsent(
                        agentId,
                        k -> new HashSet<>()
                );
                sourceTrackedObjectIdsLinkedToActiveTransports.add(transportItem.getTrackedObjectId());
            }
        }

        return agentIdToSourceTrackedObjectIdsLinkedToActiveTransports;
    }

    /**
     * An empty tag id list keeps every ticket. Otherwise a ticket stays if any of its tag ids
     * appears in the list.
     */
    private List<Ticket> filterTicketsByTagIds(List<Ticket> tickets, List<String> tagIds) {
        return tickets.stream()
            .filter(ticket -> CollectionUtils.isEmpty(tagIds) || CollectionUtils.containsAny(tagIds, ticket.getTagIds()))
            .collect(Collectors.toList());
    }
}
