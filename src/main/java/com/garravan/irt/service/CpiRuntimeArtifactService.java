package com.garravan.irt.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationContentWebApiClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.CpiRuntimeArtifactServiceFacade;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Reads the deployed (runtime) artifacts of a Cloud Integration tenant.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiRuntimeArtifactService implements CpiRuntimeArtifactServiceFacade {

    private final IntegrationContentClient integrationContentClient;
    private final IntegrationContentWebApiClient integrationContentWebApiClient;

    /**
     * The runtime state of the deployed artifact with the given technical name; refuses
     * (ObjectNotFoundException) when it is not deployed.
     */
    @Override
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

    /**
     * On the default runtime the same as the two-argument lookup. On another runtime location (an
     * Edge Integration Cell) the artifact deployed there with the given runtime id, else with the
     * technical name; a missing one is a not-found (404) client error, as from the public API.
     */
    @Override
    public IntegrationContent getRuntimeArtifact(String artifactTechnicalName, String runtimeArtifactIdentifier, RequestContext requestContext) {
        log.debug("#getRuntimeArtifact: {}, runtimeArtifactIdentifier = {}, runtimeLocationId = {}",
            artifactTechnicalName, runtimeArtifactIdentifier, requestContext.getRuntimeLocationId());
        if (StringUtils.isBlank(requestContext.getRuntimeLocationId())
            || Objects.equals(requestContext.getRuntimeLocationId(), requestContext.getDefaultRuntimeLocationId())) {
            return getRuntimeArtifact(artifactTechnicalName, requestContext);
        }
        List<IntegrationContent> deployedArtifacts = integrationContentWebApiClient.getAllIntegrationRuntimeArtifacts(requestContext);
        return deployedArtifacts.stream()
            .filter(artifact -> StringUtils.isNotBlank(runtimeArtifactIdentifier) && runtimeArtifactIdentifier.equals(artifact.getExternalId()))
            .findFirst()
            .or(() -> deployedArtifacts.stream().filter(artifact -> artifactTechnicalName.equals(artifact.getId())).findFirst())
            .orElseThrow(() -> new ClientIntegrationException(
                String.format("Runtime artifact '%s' is not deployed on runtime %s", artifactTechnicalName, requestContext.getRuntimeLocationId()),
                HttpClientErrorException.create(HttpStatus.NOT_FOUND, HttpStatus.NOT_FOUND.getReasonPhrase(), HttpHeaders.EMPTY, null, null)
            ));
    }
}
