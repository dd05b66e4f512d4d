/*
 * Checks Partner Directory access for an agent by building a request context and retrieving the
 * partner list. A successful read sets the test entry to SUCCESS, however many partners come back.
 * Any exception sets it to ERROR with a message from the shared error translator. The entry is
 * marked finished in both cases.
 */
package com.garravan.irt.service.agent.test.cpi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import static com.garravan.irt.service.agent.test.ConnectionTestErrorTranslator.buildErrorMessage;

/**
 * Verifies Partner Directory access by reading the partners.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PartnerDirectoryConnectionTester {

    /**
     * Label the error translator places in failure messages for this check.
     */
    static final String PARTNER_DIRECTORY_ACCESS_DESCRIPTION = "Partner Directory";

    private final PartnerDirectoryClient partnerDirectoryClient;
    private final RequestContextCreationService requestContextCreationService;

    public void testPartnerDirectoryAccess(TestConfigurationResultV1.Test testEntry, Agent agent) {
        try {
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            // Only whether this call throws matters; an empty list is still a success, and its
            // size is only logged.
            List<Partner> partners = partnerDirectoryClient.retrievePartners(requestContext);
            log.debug(
                    "Agent {} Configuration Test. {} Partner Directory partners were read successfully.",
                    agent.getSystemId(),
                    partners.size()
            );
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing Partner Directory.", agent.getSystemId(), ex);
            // Null is passed where the B2B integration advisory check passes its required-roles
            // text.
            testEntry.setErrorMsg(buildErrorMessage(agent.getSystemId(), PARTNER_DIRECTORY_ACCESS_DESCRIPTION, null, ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
        } finally {
            // In finally so callers see the entry finished after both success and failure.
            testEntry.setFinished(true);
        }
    }
}
