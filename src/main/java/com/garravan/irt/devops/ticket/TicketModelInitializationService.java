package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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

/**
 * Fills the related data of loaded tickets on demand: tags, releases, the last test suite run,
 * the transports and what their active transports allow.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketModelInitializationService {

    private final TicketDao ticketDao;
    private final TagDao tagDao;
    private final ReleaseDao releaseDao;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final TransportDao transportDao;
    private final LandscapeDao landscapeDao;

    /**
     * Sets the tag ids and tags of each ticket and returns the ids of all tags found.
     */
    public Set<String> initTags(List<Ticket> tickets, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(tickets)) {
            return new LinkedHashSet<>();
        }
        List<PairOfStrings> ticketIdToTagIdLinks = ticketDao.selectTicketIdToTagIdLinks(
            Utils.getValuesList(tickets, AbstractEntity::getId), batchMode
        );
        Map<String, List<String>> ticketIdToTagIds = Utils.buildMultiValueMapFromList(
            ticketIdToTagIdLinks, PairOfStrings::getLeft, PairOfStrings::getRight
        );
        Set<String> tagIds = Utils.getValuesSet(ticketIdToTagIdLinks, PairOfStrings::getRight);
        Map<String, Tag> tagIdToTag = new HashMap<>();
        if (!tagIds.isEmpty()) {
            TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
            tagSearchCriteria.setTagIds(new ArrayList<>(tagIds));
            tagIdToTag = Utils.buildIdToObjectMap(tagDao.searchByCriteria(tagSearchCriteria, batchMode), AbstractEntity::getId);
        }
        for (Ticket ticket : tickets) {
            List<String> ticketTagIds = ticketIdToTagIds.getOrDefault(ticket.getId(), new ArrayList<>());
            ticket.setTagIds(new ArrayList<>(ticketTagIds));
            ticket.setTags(ticketTagIds.stream().map(tagIdToTag::get).filter(Objects::nonNull).collect(Collectors.toList()));
        }
        return tagIds;
    }

    /**
     * Sets the release and release title of each ticket that belongs to a release.
     */
    public void initReleases(List<Ticket> tickets, String organizationId, boolean batchMode) {
        List<String> releaseIds = tickets.stream().map(Ticket::getReleaseId).filter(Objects::nonNull).distinct().toList();
        if (releaseIds.isEmpty()) {
            return;
        }
        List<Release> releases = releaseDao.searchByCriteria(new ReleaseSearchCriteria(organizationId, releaseIds), batchMode);
        Map<String, Release> releaseIdToRelease = Utils.buildIdToObjectMap(releases, AbstractEntity::getId);
        for (Ticket ticket : tickets) {
            Release release = ticket.getReleaseId() != null ? releaseIdToRelease.get(ticket.getReleaseId()) : null;
            ticket.setRelease(release);
            if (release != null) {
                ticket.setReleaseTitle(release.getTitle());
            }
        }
    }

    /**
     * Sets the last run of each ticket's test suite and its result status.
     */
    public void initLastTestingTemplateRun(List<Ticket> tickets, boolean batchMode) {
        for (Ticket ticket : tickets) {
            if (ticket.getTestingTemplateId() == null) {
                continue;
            }
            TestingTemplateRun lastRun = testingTemplateRunDao.getLastByTestingTemplateIdAndOrganizationId(
                ticket.getTestingTemplateId(), ticket.getOrganizationId(), batchMode
            );
            ticket.setLastTestingTemplateRun(lastRun);
            if (lastRun != null) {
                ticket.setLastRunStatus(lastRun.getResultStatus());
            }
        }
    }

    /**
     * Sets all transports of each ticket, with their landscapes.
     */
    public void initTransports(List<Ticket> tickets, boolean batchMode, String organizationId) {
        initTransports(tickets, false, batchMode, organizationId);
    }

    /**
     * Sets only the active transports of each ticket, with their landscapes.
     */
    public void initActiveTransports(List<Ticket> tickets, String organizationId) {
        initTransports(tickets, true, false, organizationId);
    }

    /**
     * Loads the active transports of the tickets and derives from them whether each ticket is
     * ready for import and on which target systems the import applies.
     */
    public void initActiveTransportsInfo(List<Ticket> tickets, String organizationId) {
        if (CollectionUtils.isEmpty(tickets)) {
            return;
        }
        initActiveTransports(tickets, organizationId);
        tickets.forEach(this::initActiveTransportsInfo);
    }

    /**
     * Derives from the ticket's loaded transports (only the active ones count) whether it is
     * ready for import and the agent system ids of the target items the import goes to next.
     */
    public void initActiveTransportsInfo(Ticket ticket) {
        Set<String> targetSystemsToApplyImport = new LinkedHashSet<>();
        boolean readyForImport = false;
        for (Transport transport : ticket.getTransports()) {
            if (!transport.isActive() || !transport.isPossibleToImport()) {
                continue;
            }
            readyForImport = true;
            String landscapeItemIdToImportTo = transport.getLandscapeItemIdToImportTo();
            for (LandscapeItem landscapeItem : transport.getLandscape().getLandscapeItems()) {
                if (landscapeItem.getId().equals(landscapeItemIdToImportTo) && landscapeItem.getAgentSystemId() != null) {
                    targetSystemsToApplyImport.add(landscapeItem.getAgentSystemId());
                }
            }
        }
        ticket.setReadyForImport(readyForImport);
        ticket.setTargetSystemsToApplyImport(targetSystemsToApplyImport);
    }

    /**
     * Sets the target landscape of each ticket that has one.
     */
    public void initTargetLandscape(List<Ticket> tickets, String organizationId) {
        List<String> landscapeIds = tickets.stream().map(Ticket::getTargetLandscapeId).filter(Objects::nonNull).distinct().toList();
        Map<String, Landscape> landscapeIdToLandscape = loadLandscapes(landscapeIds, organizationId, false);
        for (Ticket ticket : tickets) {
            if (ticket.getTargetLandscapeId() != null) {
                ticket.setTargetLandscape(landscapeIdToLandscape.get(ticket.getTargetLandscapeId()));
            }
        }
    }

    private void initTransports(List<Ticket> tickets, boolean onlyActive, boolean batchMode, String organizationId) {
        if (CollectionUtils.isEmpty(tickets)) {
            return;
        }
        Map<String, List<String>> ticketIdToTransportIds = new HashMap<>();
        Set<String> allTransportIds = new LinkedHashSet<>();
        for (Ticket ticket : tickets) {
            List<String> transportIds = transportDao.getTransportIdsByTicketId(ticket.getId(), batchMode);
            ticketIdToTransportIds.put(ticket.getId(), transportIds);
            allTransportIds.addAll(transportIds);
        }
        Map<String, Transport> transportIdToTransport = Collections.emptyMap();
        if (!allTransportIds.isEmpty()) {
            TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
            transportSearchCriteria.setTransportIds(new ArrayList<>(allTransportIds));
            if (onlyActive) {
                transportSearchCriteria.setActive(true);
            }
            List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
            initLandscapes(transports, organizationId, batchMode);
            transportIdToTransport = Utils.buildIdToObjectMap(transports, AbstractEntity::getId);
        }
        for (Ticket ticket : tickets) {
            List<Transport> ticketTransports = new ArrayList<>();
            for (String transportId : ticketIdToTransportIds.get(ticket.getId())) {
                Transport transport = transportIdToTransport.get(transportId);
                if (transport != null && (!onlyActive || transport.isActive())) {
                    ticketTransports.add(transport);
                }
            }
            ticket.setTransports(ticketTransports);
        }
    }

    private void initLandscapes(List<Transport> transports, String organizationId, boolean batchMode) {
        List<String> landscapeIds = transports.stream()
            .filter(transport -> transport.getLandscape() == null)
            .map(Transport::getLandscapeId)
            .filter(Objects::nonNull)
            .distinct()
            .toList();
        Map<String, Landscape> landscapeIdToLandscape = loadLandscapes(landscapeIds, organizationId, batchMode);
        for (Transport transport : transports) {
            if (transport.getLandscape() == null && transport.getLandscapeId() != null) {
                transport.setLandscape(landscapeIdToLandscape.get(transport.getLandscapeId()));
            }
        }
    }

    private Map<String, Landscape> loadLandscapes(List<String> landscapeIds, String organizationId, boolean batchMode) {
        if (landscapeIds.isEmpty()) {
            return Collections.emptyMap();
        }
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setLandscapeIds(new ArrayList<>(landscapeIds));
        return Utils.buildIdToObjectMap(landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode), AbstractEntity::getId);
    }
}
