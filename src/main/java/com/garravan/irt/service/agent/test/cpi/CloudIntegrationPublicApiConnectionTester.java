/*
 * Checks Cloud Integration public API access for an agent by listing all integration runtime
 * artifacts, using a request context built from the agent. If the read succeeds, the entry is set
 * to SUCCESS. Any exception sets ERROR with a translated message, including one thrown while
 * building the context. The entry is marked finished either way.
 */
package com.garravan.irt.service.agent.test.cpi;

import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import static com.garravan.irt.service.agent.test.ConnectionTestErrorTranslator.buildErrorMessage;

@Slf4j
@Service
@RequiredArgsConstructor
public class CloudIntegrationPublicApiConnectionTester {

    static final String CLOUD_INTEGRATION_PUBLIC_API = "Cloud Integration Public API";

    private final IntegrationContentClient integrationContentClient;
    private final RequestContextCreationService requestContextCreationService;

    public void testPublicApiAccess(TestConfigurationResultV1.Test testEntry, Agent agent) {
        try {
            // The context is built inside the try, so a failure to create it is also reported as a
            // public API failure; the artifact count is only logged.
            List<IntegrationContent> integrationRuntimeArtifacts = integrationContentClient.getAllIntegrationRuntimeArtifacts(requestContextCreationService.createRequestContext(agent));
            log.debug("Agent {} Configuration Test. {} Integration runtime artifacts was read successfully.", agent.getSystemId(), integrationRuntimeArtifacts.size());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing Public API.", agent.getSystemId(), ex);
            // Null is passed where the B2B integration advisory check passes a required-roles
            // text.
            testEntry.setErrorMsg(buildErrorMessage(agent.getSystemId(), CLOUD_INTEGRATION_PUBLIC_API, null, ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
        } finally {
            // Set in finally so both outcomes leave the entry finished.
            testEntry.setFinished(true);
        }
    }
}
