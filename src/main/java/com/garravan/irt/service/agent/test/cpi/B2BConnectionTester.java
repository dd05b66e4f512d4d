/*
 * Runs three independent B2B read checks for an agent: agreement templates, integration advisory
 * (MAG and MIG) metadata, and interchanges. Each method builds a request context from the agent
 * and makes a read call through its client. It then records SUCCESS, or ERROR with a translated
 * message, on the supplied test entry before marking it finished. The methods share only the
 * injected clients, so they can be called in any order. Only the agreement template check treats a
 * not-found error as success.
 */
package com.garravan.irt.service.agent.test.cpi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.client.BusinessDocumentsClient;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.entity.Interchange;
import com.garravan.integration.tpm.entity.InterchangeRequest;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObject;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import static com.garravan.irt.service.agent.test.ConnectionTestErrorTranslator.buildErrorMessage;
import static com.garravan.irt.service.agent.test.ConnectionTestErrorTranslator.isNotFound;

@Slf4j
@Service
@RequiredArgsConstructor
public class B2BConnectionTester {

    static final String AGREEMENT_TEMPLATE_ACCESS_DESCRIPTION = "B2B Agreement Templates";
    static final String INTEGRATION_ADVISORY_ACCESS_DESCRIPTION = "B2B Integration Advisory (MAG/MIG)";
    static final String INTERCHANGES_ACCESS_DESCRIPTION = "B2B Interchanges";
    /**
     * Required-roles text that only testIntegrationAdvisoryAccess hands to the error translator;
     * the other checks pass null in that position.
     */
    static final String IADV_REQUIRED_ROLES = "iadv-content-developer or iadv-content-administrator role collections (or ContentDeveloper / IAAdministrator roles)";

    /**
     * Id requested by the agreement template check; that check counts a not-found reply for it as
     * success, so the test needs no real template.
     */
    static final String NON_EXISTENT_OBJECT_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * Width of the interchange search window: 1 minute becomes 60,000 ms subtracted from the
     * current time.
     */
    private static final long INTERCHANGES_LOOKUP_WINDOW_MINUTES = 1;

    private final AgreementTemplateClient agreementTemplateClient;
    private final MagClient magClient;
    private final MigClient migClient;
    private final BusinessDocumentsClient businessDocumentsClient;
    private final RequestContextCreationService requestContextCreationService;

    public void testAgreementTemplateAccess(TestConfigurationResultV1.Test testEntry, Agent agent) {
        try {
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            // The returned metadata is discarded; getting here without an exception means the
            // endpoint was reachable.
            agreementTemplateClient.getSingleMetadata(requestContext, NON_EXISTENT_OBJECT_ID);
            log.debug("Agent {} Configuration Test. B2B agreement template access verified.", agent.getSystemId());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        } catch (Exception ex) {
            // A not-found error is an accepted reply for the lookup id, so it counts as success
            // rather than as a failure.
            if (isNotFound(ex)) {
                log.debug("Agent {} Configuration Test. B2B agreement template access verified (404 for non-existing id).", agent.getSystemId());
                testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
                // Returning from inside the catch still runs the finally block, so the entry is
                // marked finished on this path too.
                return;
            }
            log.error("Agent {} Configuration Test. Error occurred while accessing B2B agreement templates.", agent.getSystemId(), ex);
            testEntry.setErrorMsg(buildErrorMessage(agent.getSystemId(), AGREEMENT_TEMPLATE_ACCESS_DESCRIPTION, null, ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
        } finally {
            testEntry.setFinished(true);
        }
    }

    public void testIntegrationAdvisoryAccess(TestConfigurationResultV1.Test testEntry, Agent agent) {
        try {
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            // If the MAG read throws, the MIG read is skipped and a single error message covers
            // both.
            List<IntegrationAdvisoryObject> magObjects = magClient.getAllLatestMetadata(requestContext);
            List<IntegrationAdvisoryObject> migObjects = migClient.getAllLatestMetadata(requestContext);
            log.debug("Agent {} Configuration Test. {} MAGs and {} MIGs were read successfully.",
                    agent.getSystemId(),
                    magObjects.size(),
                    migObjects.size());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing MAGs/MIGs.", agent.getSystemId(), ex);
            // Unlike the other B2B checks, this one passes the required-roles text to the
            // translator.
            testEntry.setErrorMsg(buildErrorMessage(
                    agent.getSystemId(),
                    INTEGRATION_ADVISORY_ACCESS_DESCRIPTION,
                    IADV_REQUIRED_ROLES,
                    ex
            ));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
        } finally {
            testEntry.setFinished(true);
        }
    }

    public void testInterchangesAccess(TestConfigurationResultV1.Test testEntry, Agent agent) {
        try {
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            // The lower bound is the current time minus the window, so with the 1-minute window
            // the search covers roughly the last 60,000 ms.
            Date leftBoundDate = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(INTERCHANGES_LOOKUP_WINDOW_MINUTES));
            List<Interchange> interchanges = businessDocumentsClient.searchInterchanges(
                    requestContext,
                    new InterchangeRequest(leftBoundDate),
                    true
            );
            log.debug("Agent {} Configuration Test. {} interchanges were read successfully.", agent.getSystemId(), interchanges.size());
            // An empty interchange list still counts as success; only an exception fails the
            // check.
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing B2B interchanges.", agent.getSystemId(), ex);
            testEntry.setErrorMsg(buildErrorMessage(agent.getSystemId(), INTERCHANGES_ACCESS_DESCRIPTION, null, ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
        } finally {
            // In finally so the entry is marked finished after both success and failure.
            testEntry.setFinished(true);
        }
    }
}
