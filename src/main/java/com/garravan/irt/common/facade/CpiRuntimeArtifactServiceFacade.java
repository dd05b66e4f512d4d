package com.garravan.irt.common.facade;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;

/**
 * Reads deployed (runtime) artifacts of a CPI tenant.
 */
public interface CpiRuntimeArtifactServiceFacade {

    /**
     * The deployed artifact; throws ObjectNotFoundException (or the client's not-found error) when
     * it is not deployed.
     */
    IntegrationContent getRuntimeArtifact(String artifactId, RequestContext requestContext);

    /**
     * The deployed artifact on the given runtime (e.g. an Edge Integration Cell runtime location);
     * throws the client's not-found error when it is not deployed there.
     */
    IntegrationContent getRuntimeArtifact(String artifactId, String runtimeArtifactIdentifier, RequestContext requestContext);
}
