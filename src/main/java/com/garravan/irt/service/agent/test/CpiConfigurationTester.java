/*
 * Runs the set of connection checks for each Cloud Integration agent and returns one SystemEntry
 * per agent with every test outcome. For each agent, the agent's additional data decides which
 * optional checks join the fixed ones: Git, Event Mesh, three B2B checks and API Management. Web
 * API, Public API, runtime info and Partner Directory are always included. Each test is cloned
 * from a static template, kept both in the list and in its own local, tagged with one run id, and
 * then handed to a dedicated tester. That happens after any masked password has been replaced with
 * the stored one. When every resulting status is SUCCESS or INFORMATION, an organization progress
 * event is published for that agent.
 */
package com.garravan.irt.service.agent.test;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.Status;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.SystemEntry;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.Test;
import com.garravan.irt.service.agent.test.cpi.ApiManagementAccessConnectionTester;
import com.garravan.irt.service.agent.test.cpi.B2BConnectionTester;
import com.garravan.irt.service.agent.test.cpi.CloudIntegrationPublicApiConnectionTester;
import com.garravan.irt.service.agent.test.cpi.CloudIntegrationWebApiConnectionTester;
import com.garravan.irt.service.agent.test.cpi.EventMeshConnectionTester;
import com.garravan.irt.service.agent.test.cpi.PartnerDirectoryConnectionTester;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class CpiConfigurationTester {

    private final AgentMapper agentMapper;
    private final OrganizationProgressNotifier organizationProgressNotifier;
    /**
     * Each injected tester fills in the status of the Test entry it receives. This class only
     * decides which entries exist and reads their statuses at the end.
     */
    private final CloudIntegrationWebApiConnectionTester cloudIntegrationWebApiConnectionTester;
    private final CloudIntegrationPublicApiConnectionTester cloudIntegrationPublicApiConnectionTester;
    private final EventMeshConnectionTester eventMeshConnectionTester;
    private final PartnerDirectoryConnectionTester partnerDirectoryConnectionTester;
    private final B2BConnectionTester b2bConnectionTester;
    private final ApiManagementAccessConnectionTester apiManagementAccessConnectionTester;

    private static final String WEB_API_ACCESS_TITLE = "Web API Access";
    private static final String PUBLIC_API_ACCESS_TITLE = "Public API Access";
    private static final String IFLMAP_TITLE = "Connection to runtime is not checked. You will be able to check it yourself during running tests.";
    private static final String GIT_API_CONNECTION_TITLE = "Git API connection";
    private static final String EVENT_MESH_CONNECTION_TITLE = "Event Mesh Access";
    private static final String PARTNER_DIRECTORY_ACCESS_TITLE = "Partner Directory Access";
    private static final String B2B_AGREEMENT_TEMPLATE_ACCESS_TITLE = "B2B Agreement Template Access";
    private static final String B2B_INTEGRATION_ADVISORY_ACCESS_TITLE = "B2B Integration Advisory Access (MAG/MIG)";
    private static final String B2B_INTERCHANGES_ACCESS_TITLE = "B2B Interchanges Access";
    private static final String API_MANAGEMENT_ACCESS_TITLE = "API Management Access";

    /**
     * The ids are fixed per test kind and do not follow list order. Partner Directory (9) is added
     * after the B2B tests (6–8) and before API Management (10).
     */
    private static final Test WEB_API_ACCESS = Test.create(1, WEB_API_ACCESS_TITLE);
    private static final Test PUBLIC_API_ACCESS = Test.create(2, PUBLIC_API_ACCESS_TITLE);
    private static final Test IFLMAP = Test.create(3, IFLMAP_TITLE);
    private static final Test GIT_API_CONNECTION = Test.create(4, GIT_API_CONNECTION_TITLE);
    private static final Test EVENT_MESH_CONNECTION = Test.create(5, EVENT_MESH_CONNECTION_TITLE);
    private static final Test B2B_AGREEMENT_TEMPLATE_ACCESS = Test.create(6, B2B_AGREEMENT_TEMPLATE_ACCESS_TITLE);
    private static final Test B2B_INTEGRATION_ADVISORY_ACCESS = Test.create(7, B2B_INTEGRATION_ADVISORY_ACCESS_TITLE);
    private static final Test B2B_INTERCHANGES_ACCESS = Test.create(8, B2B_INTERCHANGES_ACCESS_TITLE);
    private static final Test PARTNER_DIRECTORY_ACCESS = Test.create(9, PARTNER_DIRECTORY_ACCESS_TITLE);
    private static final Test API_MANAGEMENT_ACCESS = Test.create(10, API_MANAGEMENT_ACCESS_TITLE);

    public TestConfigurationResultV1 testConnectionProperties(List<Agent> agents) {

        log.debug("#testConnectionProperties(List<Agent> agents): {}", agents);

        TestConfigurationResultV1 testConfigDto = new TestConfigurationResultV1();

        for (Agent agent : agents) {

            Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
            boolean gitIntegrationEnabled = additionalData.isGitIntegrationEnabled();

            Set<Agent.EventMeshMessageClientSettings> eventMeshMessageClientSettings = additionalData.getEventMeshMessageClientSettings();
            // All settings must have a non-blank client id and secret. For example, two settings
            // where one has a blank secret disable the whole Event Mesh test, and an empty or null
            // set disables it too.
            boolean eventMeshEnabled = CollectionUtils.isNotEmpty(eventMeshMessageClientSettings)
                && eventMeshMessageClientSettings.stream().allMatch(
                    eventMeshMessageClientSettingsToCheck -> StringUtils.isNotBlank(eventMeshMessageClientSettingsToCheck.getClientId())
                        && StringUtils.isNotBlank(eventMeshMessageClientSettingsToCheck.getClientSecret())
                );

            // B2B checks require both an Integration Suite agent and the B2B flag. The flag alone
            // adds none of the three tests.
            boolean b2bEnabled = agent.isIntegrationSuite() && additionalData.isEnableB2b();

            List<Test> tests = new ArrayList<>();

            // These clones are kept in locals as well as in the list, so each can be passed to its
            // tester without relying on list positions.
            Test webApiAccess = WEB_API_ACCESS.clone();
            Test publicApiAccess = PUBLIC_API_ACCESS.clone();
            Test iflMap = IFLMAP.clone();

            tests.add(webApiAccess);
            tests.add(publicApiAccess);
            tests.add(iflMap);

            // Optional tests stay null when their flag is off. Each is only used inside a block
            // guarded by the same flag, so no null entry reaches a tester.
            Test gitApiConnection = null;
            if (gitIntegrationEnabled) {
                gitApiConnection = GIT_API_CONNECTION.clone();
                tests.add(gitApiConnection);
            }

            Test eventMeshConnection = null;
            if (eventMeshEnabled) {
                eventMeshConnection = EVENT_MESH_CONNECTION.clone();
                tests.add(eventMeshConnection);
            }

            Test b2bAgreementTemplateAccess = null;
            Test b2bIntegrationAdvisoryAccess = null;
            Test b2bInterchangesAccess = null;
            if (b2bEnabled) {
                b2bAgreementTemplateAccess = B2B_AGREEMENT_TEMPLATE_ACCESS.clone();
                b2bIntegrationAdvisoryAccess = B2B_INTEGRATION_ADVISORY_ACCESS.clone();
                b2bInterchangesAccess = B2B_INTERCHANGES_ACCESS.clone();
                tests.add(b2bAgreementTemplateAccess);
                tests.add(b2bIntegrationAdvisoryAccess);
                tests.add(b2bInterchangesAccess);
            }

            Test partnerDirectoryAccess = PARTNER_DIRECTORY_ACCESS.clone();
            tests.add(partnerDirectoryAccess);

            boolean apiMgmtAccessEnabled = additionalData.isEnableApiMgmtAccess();
            Test apiManagementAccess = null;
            if (apiMgmtAccessEnabled) {
                apiManagementAccess = API_MANAGEMENT_ACCESS.clone();
                tests.add(apiManagementAccess);
            }

            // One id per agent ties all of its tests and its SystemEntry to the same run.
            final String groupId = UUID.randomUUID().toString();
            for (Test test : tests) {
                test.setTestConfigurationRunId(groupId);
            }

            // A masked password means the stored one should be used
            if ("SECURED".equals(agent.getPassword())) {
                Agent existentAgent = agentMapper.getById(agent.getId());
                // If the stored agent is missing, the literal "SECURED" remains and every check
                // runs with it. The caller's Agent object is modified in place.
                if (existentAgent != null) {
                    agent.setPassword(existentAgent.getPassword());
                }
            }

            cloudIntegrationWebApiConnectionTester.testWebApiAccess(webApiAccess, agent);
            cloudIntegrationPublicApiConnectionTester.testPublicApiAccess(publicApiAccess, agent);
            // The runtime check is not performed. It is only marked as informational, so it never
            // fails.
            testIflMapHost(iflMap);

            if (gitIntegrationEnabled) {
                // GitApiConnectionTester is called statically rather than injected like the other
                // testers.
                GitApiConnectionTester.testGitApiConnection(gitApiConnection, agent);
            }

            if (eventMeshEnabled) {
                eventMeshConnectionTester.testEventMeshConnections(eventMeshConnection, agent);
            }

            if (b2bEnabled) {
                b2bConnectionTester.testAgreementTemplateAccess(b2bAgreementTemplateAccess, agent);
                b2bConnectionTester.testIntegrationAdvisoryAccess(b2bIntegrationAdvisoryAccess, agent);
                b2bConnectionTester.testInterchangesAccess(b2bInterchangesAccess, agent);
            }

            partnerDirectoryConnectionTester.testPartnerDirectoryAccess(partnerDirectoryAccess, agent);

            if (apiMgmtAccessEnabled) {
                apiManagementAccessConnectionTester.testApiManagementAccess(apiManagementAccess, agent);
            }

            // The entry holds the same list the testers just filled, so its statuses are final
            // here.
            testConfigDto.getEntries().add(new SystemEntry(agent.getSystemId(), groupId, tests));

            boolean allTestsSuccessful = true;
            for (Test test : tests) {
                // INFORMATION counts as passing, so the runtime entry does not block the event.
                // Any other status, including one a tester left unset, makes the agent
                // unsuccessful.
                if (!Status.SUCCESS.equals(test.getStatus()) && !Status.INFORMATION.equals(test.getStatus())) {
                    allTestsSuccessful = false;
                    break;
                }
            }

            if (allTestsSuccessful) {
                // Published once per fully successful agent, so a call with several such agents
                // publishes several events, each with that agent's organization id.
                organizationProgressNotifier.publishEvent(new OrganizationProgressEvent(
                    agent.getOrganizationId(),
                    OrganizationProgressEventType.CPI_AGENT_TEST_SUCCESSFUL)
                );
            }
        }

        return testConfigDto;
    }

    /**
     * Marks the entry finished with INFORMATION, so its title text is shown as a note rather than
     * a pass or fail.
     */
    private void testIflMapHost(Test testEntry) {
        testEntry.setStatus(Status.INFORMATION);
        testEntry.setFinished(true);
    }
}
