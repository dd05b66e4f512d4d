package com.garravan.irt.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.exception.ObjectNotFoundException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Reads the deployed (runtime) artifacts of a Cloud Integration tenant.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiRuntimeArtifactService {

    private final IntegrationContentClient integrationContentClient;

    /**
     * The runtime state of the deployed artifact with the given technical name; refuses
     * (ObjectNotFoundException) when it is not deployed.
     */
    public IntegrationContent getRuntimeArtifact(String artifactTechnicalName, RequestContext requestContext) {
        log.debug("#getRuntimeArtifact: {}", artifactTechnicalName);
        IntegrationContent integrationContent;
        try {
            integrationContent = integrationContentClient.getIntegrationRuntimeArtifact(requestContext, artifactTechnicalName);
        } catch (HttpClientErrorException.NotFound ex) {
            integrationContent = null;
        }
        if (integrationContent == null) {
            throw new ObjectNotFoundException(String.format("Runtime artifact '%s' is not deployed", artifactTechnicalName));
        }
        return integrationContent;
    }
}
