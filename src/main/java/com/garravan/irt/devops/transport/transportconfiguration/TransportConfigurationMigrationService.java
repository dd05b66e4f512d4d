package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.transport.dto.request.MigrateTransportConfigurationsRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Takes the transport configurations of the objects of migration tickets over from the ticket's
 * target landscape into its migration landscape: a configuration is copied for each object group
 * that has none there yet, and the values of each landscape item go to the item at the same
 * position (source to source, first target to first target ...).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportConfigurationMigrationService {

    private final TicketDao ticketDao;
    private final LandscapeDao landscapeDao;
    private final TransportConfigurationDao transportConfigurationDao;

    /**
     * Returns the number of transport configurations created in the migration landscapes.
     */
    @Transactional
    public int migrateTransportConfigurations(MigrateTransportConfigurationsRequest request, String organizationId, String currentUserName) {
        boolean batchMode = false;
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(request.getMigrationTicketIds());
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);

        int numberOfMigratedTransportConfigurations = 0;
        for (Ticket ticket : tickets) {
            if (!TicketType.MIGRATION.equals(ticket.getTicketType())
                || ticket.getTargetLandscapeId() == null
                || ticket.getMigrationLandscapeId() == null) {
                log.debug("Ticket {} isn't a migration ticket with target and migration landscapes, skipped", ticket.getTechnicalTicketId());
                continue;
            }
            List<String> groupIds = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticket.getId(), batchMode)
                .stream()
                .map(TicketToTrackedObjectLink::getGroupId)
                .distinct()
                .collect(Collectors.toList());
            if (groupIds.isEmpty()) {
                continue;
            }
            Landscape fromLandscape = landscapeDao.getByIdAndOrganizationId(ticket.getTargetLandscapeId(), organizationId, batchMode);
            Landscape toLandscape = landscapeDao.getByIdAndOrganizationId(ticket.getMigrationLandscapeId(), organizationId, batchMode);
            if (fromLandscape == null || toLandscape == null) {
                continue;
            }
            Map<String, String> landscapeItemIdMapping = mapLandscapeItemsByPosition(fromLandscape, toLandscape);

            Set<String> groupIdsConfiguredInMigrationLandscape = transportConfigurationDao
                .getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(toLandscape.getId(), groupIds, batchMode)
                .stream()
                .map(TransportConfiguration::getTrackedObjectGroupId)
                .collect(Collectors.toSet());

            for (TransportConfiguration transportConfiguration : transportConfigurationDao
                .getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(fromLandscape.getId(), groupIds, batchMode)) {
                if (groupIdsConfiguredInMigrationLandscape.contains(transportConfiguration.getTrackedObjectGroupId())) {
                    continue;
                }
                TransportConfiguration migratedTransportConfiguration = new TransportConfiguration();
                migratedTransportConfiguration.setId(UUID.randomUUID().toString());
                migratedTransportConfiguration.setLandscapeId(toLandscape.getId());
                migratedTransportConfiguration.setTrackedObjectGroupId(transportConfiguration.getTrackedObjectGroupId());
                migratedTransportConfiguration.setTrackedObjectId(transportConfiguration.getTrackedObjectId());
                migratedTransportConfiguration.setTransportDenied(transportConfiguration.isTransportDenied());
                TransportConfiguration.AdditionalData additionalData = TransportConfiguration.deserializeAdditionalData(
                    transportConfiguration.getAdditionalData()
                );
                remapLandscapeItemValues(additionalData != null ? additionalData.getTransportConfigurationData() : null, landscapeItemIdMapping);
                migratedTransportConfiguration.setAdditionalData(TransportConfiguration.serializeAdditionalData(additionalData));
                transportConfigurationDao.insert(migratedTransportConfiguration, batchMode);
                numberOfMigratedTransportConfigurations++;
            }
        }
        log.info("{} transport configurations migrated by {} for tickets {}", numberOfMigratedTransportConfigurations, currentUserName, request.getMigrationTicketIds());
        return numberOfMigratedTransportConfigurations;
    }

    private static Map<String, String> mapLandscapeItemsByPosition(Landscape fromLandscape, Landscape toLandscape) {
        Map<String, String> mapping = new HashMap<>();
        List<LandscapeItem> fromItems = fromLandscape.getLandscapeItems();
        List<LandscapeItem> toItems = toLandscape.getLandscapeItems();
        for (int i = 0; i < Math.min(fromItems.size(), toItems.size()); i++) {
            mapping.put(fromItems.get(i).getId(), toItems.get(i).getId());
        }
        return mapping;
    }

    private static void remapLandscapeItemValues(TransportConfigurationData transportConfigurationData, Map<String, String> landscapeItemIdMapping) {
        if (transportConfigurationData == null) {
            return;
        }
        for (TransportConfigurationParameterData parameterData : TransportConfigurationParameters.of(transportConfigurationData)) {
            Map<String, String> remappedValues = new LinkedHashMap<>();
            parameterData.getLandscapeItemIdToValue().forEach((landscapeItemId, value) -> {
                String mappedLandscapeItemId = landscapeItemIdMapping.get(landscapeItemId);
                if (mappedLandscapeItemId != null) {
                    remappedValues.put(mappedLandscapeItemId, value);
                }
            });
            parameterData.setLandscapeItemIdToValue(remappedValues);
        }
    }
}
