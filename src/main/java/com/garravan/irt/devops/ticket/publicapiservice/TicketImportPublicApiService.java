/*
 * Finds the latest ticket matching a ticket id or external-id criteria, rejects it if its
 * landscape uses a locked-version workflow or import access is denied, loads its active
 * transports, and starts an import of its single active transport. The returned value is the id of
 * the registered transport process. Order matters: the workflow and access checks run before any
 * transports are loaded, and loading must come before the readiness and transport-count checks
 * that read them.
 */
package com.garravan.irt.devops.ticket.publicapiservice;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketModelInitializationService;
import com.garravan.irt.devops.ticket.publicapiservice.dto.ExternalTicketIdLookupCriteria;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TicketImportPublicApiService {

    private final MatchingTicketSearchService matchingTicketSearchService;
    private final TicketModelInitializationService ticketModelInitializationService;
    private final StartTransportProcessApi startTransportProcessApi;
    private final LandscapeAccessValidator landscapeAccessValidator;

    public String findAndImportTransports(String ticketIdOrTechnicalTicketId,
                                          ExternalTicketIdLookupCriteria externalTicketIdLookupCriteria,
                                          String organizationId,
                                          String currentUserName,
                                          String currentUserTechnicalId) {

        log.debug(
                "findAndImportTransports: ticketIdOrTechnicalTicketId={}, externalTicketIdLookupCriteria={}," +
                        "organizationId={}, currentUserName={}, currentUserTechnicalId={}",
                ticketIdOrTechnicalTicketId, externalTicketIdLookupCriteria,
                organizationId, currentUserName, currentUserTechnicalId
        );

        // Only one ticket is handled per call, so the import request is built with batch mode off.
        boolean batchMode = false;
        Ticket ticket = matchingTicketSearchService.findLatestMatchingTicket(
                ticketIdOrTechnicalTicketId,
                externalTicketIdLookupCriteria,
                organizationId,
                false
        );

        // Runs before the access check and transport loading, so a locked-version landscape fails
        // without further lookups.
        TransportWorkflowValidator.requireLatestVersionWorkflow(ticket);
        landscapeAccessValidator.validateByTicketId(
                LandscapeAccessValidator.Operation.IMPORT_TRANSPORT,
                ticket.getId()
        );

        // Fills the ticket's active transports, which the count check and the get(0) below depend
        // on.
        ticketModelInitializationService.initActiveTransports(
                List.of(ticket),
                organizationId
        );
        ticketModelInitializationService.initActiveTransportsInfo(ticket);

        // Example: technical id T-1 with external id EXT-9 gives "T-1 (EXT-9)"; a blank external
        // id gives just "T-1".
        String ticketTitleForMsg = String.format(
                "%s%s",
                ticket.getTechnicalTicketId(),
                StringUtils.isNotBlank(ticket.getExternalTicketId())
                        ? String.format(" (%s)", ticket.getExternalTicketId())
                        : ""
        );
        // Both conditions are registered before throwing, so one exception can report both
        // failures after the ticket-title prefix. The count message is built eagerly, e.g. two
        // transports give "Ticket has 2 active transports but 1 was expected".
        Validator.argsValidator(String.format("Found ticket %s doesn't match criteria: ", ticketTitleForMsg))
                .requireConditionIsMet(ticket::isReadyForImport, "Ticket is not ready for import")
                .requireConditionIsMet(
                        () -> ticket.getTransports().size() == 1,
                        String.format("Ticket has %d active transports but 1 was expected", ticket.getTransports().size())
                )
                .throwIfAtLeastOneErrorRegistered();

        // Index 0 exists because the check above requires exactly one active transport.
        Transport activeTransport = ticket.getTransports().get(0);

        ImportRequest importRequest = ImportRequest.create(
                activeTransport.getId(),
                false,
                false,
                currentUserName,
                currentUserTechnicalId,
                organizationId,
                batchMode
        );

        // The caller receives only the process id, not the import outcome.
        return startTransportProcessApi.importTransport(importRequest).getRegisteredTransportProcessId();
    }
}
