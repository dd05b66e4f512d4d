package com.garravan.irt.devops.transportsoverview.service;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.UserSearchService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The edges of the transports history: which ticket carries a transport on to the next landscape
 * of a composite landscape.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportHistoryEdgeService {

    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final LandscapeSearchService landscapeSearchService;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final UserSearchService userSearchService;

    /**
     * Tickets of the landscape that follows the given one in its composite landscape which can be
     * reused as the next ticket of the current ticket's transport: tickets still in development
     * that don't carry this transport yet.
     */
    public List<TicketShortInfo> getAvailableTicketsForNextTicketReuse(String landscapeId,
                                                                        String currentTicketId,
                                                                        String currentTransportId,
                                                                        boolean batchMode) {
        log.debug("#getAvailableTicketsForNextTicketReuse: {}, {}, {}", landscapeId, currentTicketId, currentTransportId);
        String organizationId = userSearchService.retrieveOrganizationId();
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        if (landscape == null) {
            throw new ObjectNotFoundException(String.format("Cannot find landscape by %s", landscapeId));
        }
        String nextLandscapeId = compositeLandscapeSearchService.findNextLandscapeId(landscape, batchMode);
        if (nextLandscapeId == null) {
            return List.of();
        }
        return ticketDao.getAvailableTicketsForNextTicketReuseByTargetTicketIdAndTargetLandscapeId(currentTicketId, nextLandscapeId, batchMode)
            .stream()
            .filter(ticket -> ticket.getStatus() == TicketStatus.IN_DEVELOPMENT)
            .filter(ticket -> !transportDao.getTransportIdsByTicketId(ticket.getId(), batchMode).contains(currentTransportId))
            .map(TicketShortInfo::new)
            .toList();
    }
}
