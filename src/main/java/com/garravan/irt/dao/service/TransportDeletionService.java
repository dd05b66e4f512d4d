package com.garravan.irt.dao.service;

import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Deletes transports with their items and links, and the transport items of deleted tracked
 * objects.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportDeletionService {

    private final TransportDao transportDao;

    /**
     * Deletes the transport items that carry the given tracked objects.
     */
    public void deleteTransportItemsByTrackedObjectIds(List<String> trackedObjectIds, boolean batchMode) {
        if (CollectionUtils.isEmpty(trackedObjectIds)) {
            return;
        }
        transportDao.deleteTransportItemsByTrackedObjectIds(trackedObjectIds, batchMode);
    }

    /**
     * Deletes the transports of the organization with their items and their links to tickets.
     */
    public void deleteTransports(List<String> transportIds, boolean batchMode, String organizationId) {
        if (CollectionUtils.isEmpty(transportIds)) {
            return;
        }
        log.debug("Deleting {} transports of organization {}", transportIds.size(), organizationId);
        transportDao.deleteTransportToTicketLinksByTransportIds(transportIds, batchMode);
        transportDao.deleteTransportItemsByTransportIds(transportIds, batchMode);
        transportDao.deleteByIdsAndOrganizationId(transportIds, organizationId, batchMode);
    }
}
