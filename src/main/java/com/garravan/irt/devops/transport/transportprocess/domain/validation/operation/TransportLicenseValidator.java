/*
 * Checks, through LicenseService, the licenses that a transport's source objects need, choosing
 * the checks by the ticket types on the transport. It first scans tickets for development and
 * migration types. It then scans source transport items for TPM object types and collects their
 * tracked object ids. Finally it calls the matching end-date and per-object license checks, and a
 * transport with both ticket types runs both sets.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.service.LicenseService;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class TransportLicenseValidator {

    private final LicenseService licenseService;

    public void requireThatSourceObjectsRelatedToTransportAreLicensed(Transport transport, boolean relatedToReplicationProcess) {
        // batchMode is fixed to false for every LicenseService call in this method.
        boolean batchMode = false;

        boolean hasDevelopmentTickets = false;
        boolean hasMigrationTickets = false;

        // Tickets of other types set neither flag, so a transport carrying only such tickets
        // triggers no license check at all.
        for (Ticket ticket : transport.getTickets()) {
            if (TicketType.DEVELOPMENT.equals(ticket.getTicketType())) {
                hasDevelopmentTickets = true;
            } else if (TicketType.MIGRATION.equals(ticket.getTicketType())) {
                hasMigrationTickets = true;
            }
        }

        List<String> sourceTrackedObjectIds = new ArrayList<>();
        // Only source items count here; a TPM object that appears only among target items does not
        // trigger the B2B check.
        boolean hasB2bObjects = transport.getTransportItems()
                .stream()
                .filter(TransportItem::isSourceTransportItem)
                .anyMatch(transportItem -> TrackedObjectType.isTpmObject(transportItem.getTrackedObjectType()));

        for (TransportItem sourceTransportItem : transport.getTransportItems()) {
            // Items without a tracked object id are left out, so the per-object checks receive
            // only non-null ids; the list may be empty.
            if (sourceTransportItem.isSourceTransportItem()
                    && sourceTransportItem.getTrackedObjectId() != null
            ) {
                sourceTrackedObjectIds.add(sourceTransportItem.getTrackedObjectId());
            }
        }

        if (hasDevelopmentTickets) {
            // Replication takes precedence: when the caller flags a replication process or the
            // landscape enables replication, development tickets get only the replication end-date
            // check, and the B2B, DevOps and per-object checks are skipped.
            if (relatedToReplicationProcess || transport.getLandscape().isEnableReplication()) {
                licenseService.validateReplicationLicenseEndDate(transport.getOrganizationId(), batchMode);
            } else {
                if (hasB2bObjects) {
                    licenseService.validateB2BLicenseEndDate(transport.getOrganizationId(), batchMode);
                }
                licenseService.validateDevOpsLicenseEndDate(transport.getOrganizationId(), batchMode);
                licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
                        sourceTrackedObjectIds,
                        TicketType.DEVELOPMENT,
                        transport.getLandscapeId(),
                        transport.getOrganizationId(),
                        batchMode
                );
            }
        }
        // This runs independently of the development branch, so replication settings never bypass
        // the migration end-date and per-object checks.
        if (hasMigrationTickets) {
            licenseService.validateMigrationLicenseEndDate(transport.getOrganizationId(), batchMode);
            licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
                    sourceTrackedObjectIds,
                    TicketType.MIGRATION,
                    transport.getLandscapeId(),
                    transport.getOrganizationId(),
                    batchMode
            );
        }
    }
}
