package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Deletes landscapes that no ticket or transport uses (used landscapes are archived instead).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LandscapeDeletionService {

    private final LandscapeDao landscapeDao;
    private final TicketDao ticketDao;
    private final TransportDao transportDao;

    @Transactional
    public void deleteLandscape(String landscapeId, String organizationId) {
        log.debug("#deleteLandscape: {}, {}", landscapeId, organizationId);
        boolean batchMode = false;
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        if (landscape == null) {
            throw new ObjectNotFoundException(String.format("Cannot find landscape by %s", landscapeId));
        }
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setLandscapeIds(List.of(landscapeId));
        if (!ticketDao.searchIdsByCriteria(ticketSearchCriteria, batchMode).isEmpty()) {
            throw new ApplicationException(String.format(
                "Landscape %s has tickets and can't be deleted, archive it instead", landscape.getName()
            ));
        }
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setLandscapeId(landscapeId);
        if (!transportDao.searchByCriteria(transportSearchCriteria, batchMode).isEmpty()) {
            throw new ApplicationException(String.format(
                "Landscape %s has transports and can't be deleted, archive it instead", landscape.getName()
            ));
        }
        landscapeDao.deleteLandscapeItemsByLandscapeId(landscapeId, batchMode);
        landscapeDao.deleteByIdAndOrganizationId(landscapeId, organizationId, batchMode);
    }
}
