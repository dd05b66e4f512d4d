package com.garravan.irt.testing.rest;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.testing.integrationobject.IntegrationObjectService;
import com.garravan.irt.testing.integrationobject.cpi.CpiRunStepsFilterService;
import com.garravan.irt.testing.integrationobject.dto.UpdateTestConfigurationRequest;
import com.garravan.irt.testing.integrationobject.pro.ProModulesRemovalRoute;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.camel.ProducerTemplate;

/**
 * Shared write operations of the integration object controllers (configuration updates and the
 * module removal of a PRO system), always scoped to the caller's organization.
 */
@RequiredArgsConstructor
public abstract class AbstractIntegrationObjectController {

    protected final IntegrationObjectService integrationObjectService;
    protected final CpiRunStepsFilterService cpiRunStepsFilterService;
    protected final UserSearchService userSearchService;
    protected final ProducerTemplate producerTemplate;
    protected final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * Starts the removal of the IRT modules from the channels of the agent in the background and
     * returns the id of the request.
     */
    protected String doRemoveAllModules(String agentId) {
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", agentId);
        headers.put("organizationId", userSearchService.retrieveOrganizationId());
        headers.put("requestId", requestId);
        producerTemplate.sendBodyAndHeaders(ProModulesRemovalRoute.REMOVE_ALL_MODULES_ENDPOINT, null, headers);
        return requestId;
    }

    protected void doUpdateRecordingConfiguration(String integrationObjectId, IntegrationObject.RecordingConfiguration recordingConfiguration) {
        String organizationId = userSearchService.retrieveOrganizationId();
        if (isCpiObject(integrationObjectId, organizationId)) {
            recordingConfiguration.setRunStepsFilter(cpiRunStepsFilterService.normalizeRunStepsFilter(recordingConfiguration.getRunStepsFilter()));
        }
        integrationObjectService.updateRecordingConfiguration(integrationObjectId, recordingConfiguration, organizationId);
    }

    protected void doUpdateTestConfiguration(String integrationObjectId, UpdateTestConfigurationRequest request) {
        if (request == null || request.getTestConfiguration() == null) {
            throw new ApplicationException("Test configuration must be given");
        }
        String organizationId = userSearchService.retrieveOrganizationId();
        IntegrationObject.TestConfiguration testConfiguration = request.getTestConfiguration();
        if (isCpiObject(integrationObjectId, organizationId)) {
            testConfiguration.setRunStepsFilter(cpiRunStepsFilterService.normalizeRunStepsFilter(testConfiguration.getRunStepsFilter()));
        }
        integrationObjectService.updateTestConfiguration(integrationObjectId, testConfiguration, organizationId);
    }

    /**
     * True for a CPI object of the organization; the lookup throws when the object is not one of
     * the organization.
     */
    private boolean isCpiObject(String integrationObjectId, String organizationId) {
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId);
        return integrationObject != null && integrationObject.getHcpObjectDataId() != null;
    }
}
