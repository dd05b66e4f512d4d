package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.request.UpdateTicketRequest;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsRequest;
import com.garravan.irt.devops.ticket.dto.response.AttachTrackedObjectsResult;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes the editable data of tickets and reuses an existing ticket as the next ticket of a
 * transport.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketUpdateService {

    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;

    /**
     * Copies the editable fields (name, description, assignee, release, external reference) of the
     * request's ticket onto the stored ticket; status, type, landscapes and ids stay as stored.
     */
    @Transactional
    public void updateTicket(UpdateTicketRequest updateTicketRequest, String organizationId) {
        log.debug("#updateTicket: {}, {}", updateTicketRequest, organizationId);
        Ticket changes = updateTicketRequest.getTicket();
        Ticket ticket = ticketDao.getByIdAndOrganizationId(changes.getId(), organizationId, false);
        if (ticket == null) {
            throw new ObjectNotFoundException(String.format("Cannot find ticket by %s", changes.getId()));
        }
        if (StringUtils.isBlank(changes.getName())) {
            throw new IllegalArgumentException("Ticket name must be defined");
        }
        ticket.setName(changes.getName());
        ticket.setDescriptionLog(changes.getDescriptionLog());
        ticket.setAssigneeEmail(changes.getAssigneeEmail());
        ticket.setReleaseId(StringUtils.trimToNull(changes.getReleaseId()));
        ticket.setExternalTicketId(changes.getExternalTicketId());
        ticket.setExternalTicketLink(changes.getExternalTicketLink());
        ticket.setTagIds(updateTicketRequest.getTagIds());
        ticketDao.update(ticket, false);
    }

    /**
     * Makes an existing ticket the next ticket of a transport: the transport is linked to the
     * ticket, the ticket depends on the previous ticket, and the given tracked objects (the
     * objects the transport brought to the target landscape) are attached to it.
     */
    @Transactional
    public AttachTrackedObjectsResult reuseExistingTicketAsNextTicketForTransport(
        String ticketId,
        List<String> trackedObjectIds,
        String previousTicketId,
        String transportId,
        String targetLandscapeId,
        boolean validateTicketStatus,
        boolean validateObjectLicense,
        String organizationId,
        boolean batchMode
    ) {
        log.debug("#reuseExistingTicketAsNextTicketForTransport: {}, {}, {}, {}, {}", ticketId, trackedObjectIds, previousTicketId, transportId, targetLandscapeId);
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        if (ticket == null) {
            throw new ObjectNotFoundException(String.format("Cannot find ticket by %s", ticketId));
        }
        if (targetLandscapeId != null && !targetLandscapeId.equals(ticket.getMainLandscapeId())) {
            throw new IllegalArgumentException(String.format(
                "Ticket %s doesn't belong to the target landscape of the transport", ticket.getTechnicalTicketId()
            ));
        }
        Transport transport = transportDao.getByIdAndOrganizationId(transportId, organizationId, batchMode);
        if (transport == null) {
            throw new ObjectNotFoundException(String.format("Cannot find transport by %s", transportId));
        }
        if (!transportDao.getTransportIdsByTicketId(ticketId, batchMode).contains(transportId)) {
            transportDao.addLinkBetweenTransportAndTicket(transportId, ticketId, batchMode);
        }
        if (previousTicketId != null) {
            boolean relationExists = ticketDao.getTicketRelationsByTicketId(ticketId, batchMode).stream()
                .anyMatch(relation -> ticketId.equals(relation.getFirstTicketId()) && previousTicketId.equals(relation.getSecondTicketId()));
            if (!relationExists) {
                TicketRelation ticketRelation = new TicketRelation();
                ticketRelation.setOrganizationId(organizationId);
                ticketRelation.setFirstTicketId(ticketId);
                ticketRelation.setSecondTicketId(previousTicketId);
                ticketDao.addTicketRelation(ticketRelation, batchMode);
            }
        }
        return ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
            AttachTrackedObjectsRequest.builder()
                .organizationId(organizationId)
                .ticketId(ticketId)
                .trackedObjectIds(trackedObjectIds)
                .validateTicketStatus(validateTicketStatus)
                .validateObjectLicense(validateObjectLicense)
                .useLatestVersions(false)
                .useActualVersionsForVersionedTpmObjects(true)
                .addAllRelatedTpmTrackedObjectsIfRequired(true)
                .build(),
            batchMode
        );
    }
}
