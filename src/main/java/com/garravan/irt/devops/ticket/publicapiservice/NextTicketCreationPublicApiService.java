/*
 * Creates the follow-up ticket for the next landscape from an existing ticket and one of its
 * transports. The entry method first finds the latest matching ticket and checks its workflow. It
 * then picks the source transport and asks for the landscape that follows the ticket's target
 * landscape. From these it builds a creation request, checks that ticket creation is allowed on
 * the request's main landscape, and only then creates the ticket, all inside one transaction.
 */
package com.garravan.irt.devops.ticket.publicapiservice;

import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketCreationService;
import com.garravan.irt.devops.ticket.TicketModelInitializationService;
import com.garravan.irt.devops.ticket.publicapiservice.dto.ExternalTicketIdLookupCriteria;
import com.garravan.irt.devops.transport.TransportModelInitializationService;

import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class NextTicketCreationPublicApiService {

    private final TransportDao transportDao;
    private final MatchingTicketSearchService matchingTicketSearchService;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final TicketCreationService ticketCreationService;
    private final TicketModelInitializationService ticketModelInitializationService;
    private final TransportModelInitializationService transportModelInitializationService;

    /**
     * Under Spring's transaction handling, a runtime exception from any step rolls back the whole
     * call, including the lookups and checks that run before creation.
     */
    @Transactional
    public Ticket createNextTicket(
        String ticketIdOrTechnicalTicketId,
        ExternalTicketIdLookupCriteria externalTicketIdLookupCriteria,
        String nextTicketName,
        String transportIdOrTechnicalId,
        String organizationId,
        String currentUserTechnicalId
    ) {
        log.debug(
            "#createNextTicket: ticketIdOrTechnicalTicketId={}, externalTicketIdLookupCriteria={}, nextTicketName={}, transportIdOrTechnicalId={}, organizationId={}, currentUserTechnicalId={}",
            ticketIdOrTechnicalTicketId, externalTicketIdLookupCriteria, nextTicketName, transportIdOrTechnicalId, organizationId, currentUserTechnicalId
        );

        // The same fixed flag is passed to every lookup and to the access check below.
        boolean batchMode = true;

        Ticket ticket = matchingTicketSearchService.findLatestMatchingTicket(ticketIdOrTechnicalTicketId, externalTicketIdLookupCriteria, organizationId, batchMode);
        TransportWorkflowValidator.requireLatestVersionWorkflow(ticket);

        Transport transport = findSourceTransport(ticket, transportIdOrTechnicalId, organizationId, batchMode);

        String nextLandscapeId = compositeLandscapeSearchService.findNextLandscapeId(ticket.getTargetLandscape(), batchMode);

        // The request takes the transport's id, not the technical id the caller may have used to
        // name it.
        CreateTicketRequest createTicketRequest = CreateTicketRequest.prepareCreateNextTicketRequest(ticket, nextLandscapeId, nextTicketName, transport.getId());

        // The access check targets the main landscape of the built request and runs before
        // createTicket is called.
        landscapeAccessValidator.validateByLandscapeId(LandscapeAccessValidator.Operation.CREATE_TICKET, createTicketRequest.getMainLandscapeId(), batchMode);

        return ticketCreationService.createTicket(createTicketRequest, currentUserTechnicalId, organizationId);
    }

    /**
     * If an explicit transport id is given, it must resolve to a transport that contains the
     * ticket. Without one, the ticket's newest transport is used.
     */
    private Transport findSourceTransport(Ticket ticket, String transportIdOrTechnicalId, String organizationId, boolean batchMode) {
        Transport transport = null;

        if (StringUtils.isNotBlank(transportIdOrTechnicalId)) {
            transport = transportDao.getTransportByIdOrTechnicalId(transportIdOrTechnicalId, organizationId, batchMode);
            if (transport == null) {
                throw new ObjectNotFoundException("Couldn't find transport by id or technical id " + transportIdOrTechnicalId);
            }

            // The transport's tickets are initialised first because the membership check below
            // reads getTickets.
            transportModelInitializationService.initTickets(transport);
            List<String> ticketIdsOfFoundTransport = transport.getTickets().stream().map(AbstractEntity::getId).toList();
            // Membership is compared by entity id. The error names the technical ids of both the
            // transport and the ticket.
            if (!ticketIdsOfFoundTransport.contains(ticket.getId())) {
                throw new IllegalArgumentException(
                    String.format(
                        "Transport %s declared in request as a source for next ticket creation doesn't belong to the found ticket %s",
                        transport.getTechnicalTransportId(),
                        ticket.getTechnicalTicketId()
                    )
                );
            }
        } else {
            // Loads the ticket's transports so the emptiness check and the sort below have them to
            // read.
            ticketModelInitializationService.initTransports(List.of(ticket), false, organizationId);

            if (ticket.getTransports().isEmpty()) {
                throw new IllegalArgumentException(String.format(
                    "Found ticket %s doesn't have transports. Next ticket creation is not possible.",
                    ticket.getTechnicalTicketId()
                ));
            }

            // newest transport first
            ticket.getTransports().sort(Comparator.comparing(Transport::getCreationDate).reversed());
            // After the descending sort, index 0 holds the newest transport. The sort reorders the
            // list returned by getTransports in place.
            transport = ticket.getTransports().get(0);
        }

        return transport;
    }

}
