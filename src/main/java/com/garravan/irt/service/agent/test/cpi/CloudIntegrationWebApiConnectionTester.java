/*
 * Checks Cloud Integration web API access by listing integration packages for an agent. On failure
 * it chooses between two message formats. Forbidden errors go through the shared translator, while
 * all other errors get a locally built message that ends with the root cause. The entry ends as
 * SUCCESS or ERROR and is marked finished in both cases.
 */
package com.garravan.irt.service.agent.test.cpi;

import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;
import org.springframework.stereotype.Service;

import static com.garravan.irt.service.agent.test.ConnectionTestErrorTranslator.buildErrorMessage;
import static com.garravan.irt.service.agent.test.ConnectionTestErrorTranslator.isForbidden;

@Slf4j
@Service
@RequiredArgsConstructor
public class CloudIntegrationWebApiConnectionTester {

    static final String CLOUD_INTEGRATION_WEB_API = "Cloud Integration Web API";

    private final IntegrationPackageClient integrationPackageClient;
    private final RequestContextCreationService requestContextCreationService;

    public void testWebApiAccess(TestConfigurationResultV1.Test testEntry, Agent agent) {
        try {
            // The second argument is passed as null, and only whether the call throws decides the
            // result; the package count is just logged.
            List<IntegrationPackage> integrationPackages = integrationPackageClient.getIntegrationPackages(requestContextCreationService.createRequestContext(agent), null);
            log.debug("Agent {} Configuration Test. {} Integration packages was read successfully.", agent.getSystemId(), integrationPackages.size());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing Web API.", agent.getSystemId(), ex);
            // Forbidden errors get their message from the shared translator, the same way the
            // other testers format failures.
            if (isForbidden(ex)) {
                testEntry.setErrorMsg(buildErrorMessage(agent.getSystemId(), CLOUD_INTEGRATION_WEB_API, null, ex));
            } else {
                StringBuilder errorMessage = new StringBuilder();
                // For system id ABC the message starts with "ABC: Error while accessing Web API:"
                // and a newline, then holds the optional exception text and finally the root
                // cause's string form.
                errorMessage.append(agent.getSystemId()).append(": Error while accessing Web API:\n");
                Throwable rootCause = ExceptionUtils.getRootCause(ex);
                // When a client exception has a JSON parsing error at its root, the outer
                // exception's text (short class name plus message, from ExceptionUtils.getMessage)
                // is added first, so the message does not show only the JSON error.
                if (ex instanceof ClientIntegrationException && rootCause instanceof JSONException) {
                    errorMessage.append(ExceptionUtils.getMessage(ex)).append("\n");
                }
                errorMessage.append(rootCause);
                testEntry.setErrorMsg(errorMessage.toString());
            }
            // Set on both branches, after the error message has been filled in by whichever format
            // applied.
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
        } finally {
            testEntry.setFinished(true);
        }
    }
}
