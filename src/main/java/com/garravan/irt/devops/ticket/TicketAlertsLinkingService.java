package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.request.AttachAlertsToTicketRequest;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.TicketDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Links alerts of an organization to its tickets.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketAlertsLinkingService {

    private final TicketDao ticketDao;
    private final AlertDao alertDao;

    /**
     * Links each alert of the request that is not linked yet; unknown alerts are refused.
     */
    @Transactional
    public void attachAlerts(AttachAlertsToTicketRequest attachAlertsToTicketRequest, String organizationId) {
        log.debug("#attachAlerts: {}, {}", attachAlertsToTicketRequest, organizationId);
        boolean batchMode = false;
        Ticket ticket = ticketDao.getByIdAndOrganizationId(attachAlertsToTicketRequest.getTicketId(), organizationId, batchMode);
        if (ticket == null) {
            throw new ObjectNotFoundException(String.format("Cannot find ticket by %s", attachAlertsToTicketRequest.getTicketId()));
        }
        List<String> linkedAlertIds = ticketDao.getAlertIdsByTicketId(ticket.getId(), batchMode);
        for (String alertId : attachAlertsToTicketRequest.getAlertIds()) {
            Alert alert = alertDao.getByIdAndOrganizationId(alertId, organizationId, batchMode);
            if (alert == null) {
                throw new ObjectNotFoundException(String.format("Cannot find alert by %s", alertId));
            }
            if (!linkedAlertIds.contains(alertId)) {
                ticketDao.addLinkBetweenTicketAndAlert(ticket.getId(), alertId, batchMode);
                linkedAlertIds.add(alertId);
            }
        }
    }
}
