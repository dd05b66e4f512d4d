package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.dao.daowrapper.ExternalIntegrationDao;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Finds the external integrations of an organization.
 */
@Service
@RequiredArgsConstructor
public class ExternalIntegrationSearchService {

    private final ExternalIntegrationDao externalIntegrationDao;

    public List<ExternalIntegration> getAllExternalIntegrations(String organizationId) {
        return searchByCriteria(new ExternalIntegrationSearchCriteria(organizationId));
    }

    public List<ExternalIntegration> searchByCriteria(ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria) {
        return externalIntegrationDao.searchByCriteria(externalIntegrationSearchCriteria, false);
    }
}
