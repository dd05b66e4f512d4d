/*
 * Checks that an agent can reach API Management key value maps by building an
 * API-Management-specific request context and listing key map entry metadata. If either call
 * throws, the test entry is set to ERROR with a message from the shared error translator;
 * otherwise it is set to SUCCESS. The entry is marked finished in both outcomes.
 */
package com.garravan.irt.service.agent.test.cpi;

import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import static com.garravan.irt.service.agent.test.ConnectionTestErrorTranslator.buildErrorMessage;

/**
 * Verifies access to the API Management key value maps.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiManagementAccessConnectionTester {

    /**
     * Label given to the error translator so the failure message names this check.
     */
    static final String API_MANAGEMENT_ACCESS_DESCRIPTION = "API Management";

    private final KeyMapEntriesClient keyMapEntriesClient;
    private final RequestContextCreationService requestContextCreationService;

    public void testApiManagementAccess(TestConfigurationResultV1.Test testEntry, Agent agent) {
        try {
            // Uses the API Management variant of the request context, where the other testers use
            // the generic createRequestContext.
            RequestContext requestContext = requestContextCreationService.createRequestContextForApiMgmtAccess(agent);
            // Only whether this call returns matters; the list size is just logged, so an empty
            // list still counts as success.
            List<KeyMapEntryMetaData> keyMapEntries = keyMapEntriesClient.getKeyMapEntryMetaDataList(requestContext);
            log.debug(
                    "Agent {} Configuration Test. {} key value maps were read successfully.",
                    agent.getSystemId(),
                    keyMapEntries.size()
            );
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        } catch (Exception ex) {
            log.error(
                    "Agent {} Configuration Test. Error occurred while accessing API Management key value maps.",
                    agent.getSystemId(),
                    ex
            );
            // Null is passed where the B2B integration advisory check passes its required-roles
            // text.
            testEntry.setErrorMsg(buildErrorMessage(agent.getSystemId(), API_MANAGEMENT_ACCESS_DESCRIPTION, null, ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
        } finally {
            // Runs after either branch, so whoever reads the entry sees it finished whether the
            // check passed or failed.
            testEntry.setFinished(true);
        }
    }
}
