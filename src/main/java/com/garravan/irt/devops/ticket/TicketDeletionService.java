package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.dao.daowrapper.TicketDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Deletes tickets of an organization together with their links to tracked objects and alerts and
 * their relations to other tickets.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketDeletionService {

    private final TicketDao ticketDao;

    /**
     * Ids that are unknown or of another organization are skipped; returns the number of tickets
     * deleted.
     */
    @Transactional
    public int deleteTickets(List<String> ticketIds, String organizationId) {
        log.debug("#deleteTickets: {}, {}", ticketIds, organizationId);
        if (CollectionUtils.isEmpty(ticketIds)) {
            return 0;
        }
        boolean batchMode = false;
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(ticketIds);
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        List<String> foundTicketIds = Utils.getValuesList(tickets, AbstractEntity::getId);
        if (foundTicketIds.isEmpty()) {
            return 0;
        }
        ticketDao.deleteLinksOnTrackedObjectsByTicketIds(foundTicketIds, batchMode);
        ticketDao.deleteLinksOnAlertsByTicketIds(foundTicketIds, batchMode);
        ticketDao.deleteTicketRelationsByTicketIds(foundTicketIds, batchMode);
        return ticketDao.deleteByIds(foundTicketIds, batchMode);
    }
}
