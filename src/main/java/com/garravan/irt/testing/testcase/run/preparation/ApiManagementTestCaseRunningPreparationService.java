package com.garravan.irt.testing.testcase.run.preparation;

import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.entity.ApiProxyMetaData;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The API Management part of preparing test cases for running: the API proxy the test messages
 * are sent to must exist on the test system.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiManagementTestCaseRunningPreparationService {

    private final ApiProxyObjectClient apiProxyObjectClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Looks the API proxy of the test object up on the test system and fails when it is missing.
     * This build has no client call that switches on the proxy's trace (debug session); the
     * messages are read from the system as they are.
     */
    public void enableTracing(IntegrationObject testIntegrationObject, Agent testSystem) {
        String apiProxyName = testIntegrationObject.getObjectData() instanceof CpiIntegrationObjectData cpiIntegrationObjectData
            && cpiIntegrationObjectData.getTechnicalName() != null
            ? cpiIntegrationObjectData.getTechnicalName()
            : testIntegrationObject.getTitle();
        log.debug("#enableTracing: apiProxy={}, testSystem={}", apiProxyName, testSystem.getSystemId());
        ApiProxyMetaData apiProxy = apiProxyObjectClient.getApiObjectMetaData(requestContextCreationService.createRequestContext(testSystem))
            .stream()
            .filter(apiProxyMetaData -> apiProxyName.equals(apiProxyMetaData.getName()))
            .findFirst()
            .orElseThrow(() -> new ApplicationException(String.format("API proxy %s was not found on test system %s",
                apiProxyName, testSystem.getSystemId())));
        log.debug("API proxy {} (state {}) found on test system {}", apiProxy.getName(), apiProxy.getState(), testSystem.getSystemId());
    }
}
