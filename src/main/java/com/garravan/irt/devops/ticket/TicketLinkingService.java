package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Relates tickets to each other: a ticket depends on the tickets that delivered the versions of
 * the tracked objects it is about.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketLinkingService {

    private final TicketDao ticketDao;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Finds the other tickets that have the given tracked object versions attached (the tickets
     * that delivered the current state of these objects) and records that the ticket depends on
     * each of them. Returns the ids of the newly related tickets.
     */
    @Transactional
    public Set<String> lookupAndLinkTicketsThatDeliveredCurrentSourceState(String ticketId, List<String> trackedObjectIds, boolean batchMode) {
        log.debug("#lookupAndLinkTicketsThatDeliveredCurrentSourceState: {}, {}, {}", ticketId, trackedObjectIds, batchMode);
        Set<String> deliveringTicketIds = new LinkedHashSet<>();
        if (CollectionUtils.isEmpty(trackedObjectIds)) {
            return deliveringTicketIds;
        }
        for (TicketToTrackedObjectLink link : ticketDao.getTicketToTrackedObjectLinksByTrackedObjectIds(trackedObjectIds, batchMode)) {
            if (link.isAttached() && !ticketId.equals(link.getTicketId())) {
                deliveringTicketIds.add(link.getTicketId());
            }
        }
        if (deliveringTicketIds.isEmpty()) {
            return deliveringTicketIds;
        }
        for (TicketRelation ticketRelation : ticketDao.getTicketRelationsByTicketId(ticketId, batchMode)) {
            if (ticketId.equals(ticketRelation.getFirstTicketId())) {
                deliveringTicketIds.remove(ticketRelation.getSecondTicketId());
            }
        }
        TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectIds.get(0));
        String organizationId = trackedObject != null ? trackedObject.getOrganizationId() : null;
        for (String deliveringTicketId : deliveringTicketIds) {
            TicketRelation ticketRelation = new TicketRelation();
            ticketRelation.setOrganizationId(organizationId);
            ticketRelation.setFirstTicketId(ticketId);
            ticketRelation.setSecondTicketId(deliveringTicketId);
            ticketDao.addTicketRelation(ticketRelation, batchMode);
        }
        log.debug("Ticket {} now depends on tickets {}", ticketId, deliveringTicketIds);
        return deliveringTicketIds;
    }
}
