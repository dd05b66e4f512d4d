package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.testingtool.dto.GetIntegrationObjectsByFilterResponse;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.exception.ApplicationDaoException;
import com.garravan.irt.dao.exception.DaoException;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Finds integration objects by id, criteria or filter, with their object data and configurations.
 */
@Service
@RequiredArgsConstructor
public class IntegrationObjectSearchService {

    private final IntegrationObjectDao integrationObjectDao;
    private final AgentDao agentDao;

    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria) {
        return integrationObjectDao.searchByCriteria(integrationObjectSearchCriteria);
    }

    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean batchMode) {
        return integrationObjectDao.searchByCriteria(integrationObjectSearchCriteria, batchMode);
    }

    /**
     * The one object the criteria find, or null; more than one is an error. With
     * failIfNotFound, none found is an error too.
     */
    public IntegrationObject getSingleObjectByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean failIfNotFound,
                                                       boolean batchMode) {
        List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        if (integrationObjects.size() > 1) {
            throw new DaoException(String.format("Found %d integration objects where one was expected", integrationObjects.size()));
        }
        if (integrationObjects.isEmpty()) {
            if (failIfNotFound) {
                throw new ApplicationDaoException("Can't find integration object by the given criteria");
            }
            return null;
        }
        return integrationObjects.getFirst();
    }

    public IntegrationObject getIntegrationObjectById(String id, String organizationId) {
        return getIntegrationObjectById(id, organizationId, false);
    }

    public IntegrationObject getIntegrationObjectById(String id, String organizationId, boolean batchMode) {
        return getIntegrationObjectById(id, organizationId, true, batchMode);
    }

    /**
     * The object with its object data; with initConfigurations also its test and recording
     * configurations. Throws when the object does not exist in the organization.
     */
    public IntegrationObject getIntegrationObjectById(String id, String organizationId, boolean initConfigurations, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(id));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(initConfigurations);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(initConfigurations);
        return getSingleObjectByCriteria(integrationObjectSearchCriteria, true, batchMode);
    }

    /**
     * The object with its object data and its test and recording configurations.
     */
    public IntegrationObject getIntegrationObjectWithRelatedObjects(String id, String organizationId) {
        return getIntegrationObjectById(id, organizationId, true, false);
    }

    /**
     * One page of the objects the filter selects, on the filter's platform, with their total count.
     */
    public GetIntegrationObjectsByFilterResponse getIntegrationObjectsByFilter(IntegrationObjectFilter integrationObjectFilter) {
        Platform platform = integrationObjectFilter.getPlatform();
        if (platform == null && integrationObjectFilter.getAgentId() != null) {
            // A filter built with the agent only searches that agent's platform.
            Agent agent = agentDao.getById(integrationObjectFilter.getAgentId());
            platform = agent != null ? agent.getPlatform() : null;
        }
        integrationObjectFilter.eraseRedundantSortsAndAddDefaultSortsIfNecessary(platform);
        integrationObjectFilter.wrapParams();
        if (Platform.PRO.equals(platform)) {
            return new GetIntegrationObjectsByFilterResponse(
                integrationObjectDao.getCountOfProObjectsByFilter(integrationObjectFilter),
                integrationObjectDao.selectProObjectsByFilter(integrationObjectFilter)
            );
        }
        return new GetIntegrationObjectsByFilterResponse(
            integrationObjectDao.getCountOfHcpObjectsByFilter(integrationObjectFilter),
            integrationObjectDao.selectHcpObjectsByFilter(integrationObjectFilter)
        );
    }
}
