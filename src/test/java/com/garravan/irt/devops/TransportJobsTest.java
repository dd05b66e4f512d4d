package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.agreement.AgreementCreationRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.irt.CpiTenantContent;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.changetracking.SynchronizationBehindLicenceCheck;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.UpdateTransportConfigurationWithStaticValuesRequestV1;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequestFactory;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b.B2BTransportService;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessManager;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.util.cipher.GarravanCipher;
import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiTypeId;
import com.sap.guid.GUID;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.cpi.CpiTenantStandIn;
import standin.pi.PiHttpStandIn;
import standin.tpm.TpmStandIn;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Transports of a tracked object between the two systems of a binary CPI landscape: the creation
 * process started for a landscape and its objects (asynchronous, followed by its request id), and
 * the licence check that refuses a transport of a development ticket without a DevOps licence, and
 * the static values set in the stored transport configuration of an object; the public API's search,
 * approval, import and rollback; the B2B part of a ticket's transport after its licence check; the
 * deployment of synchronized iFlows through /api/deployment.
 */
class TransportJobsTest {

    private static final String ORG = RunningProgram.SEEDED_ORGANIZATION_ID;
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    private static final JsonMapper JSON = JsonMapper.builder().build();

    private static Agent dev;
    private static Agent qas;
    private static String landscapeId;
    private static TrackedObject iflow;
    private static final List<String> ticketIds = new ArrayList<>();
    private static final List<String[]> createdRows = new ArrayList<>();

    @BeforeAll
    static void landscapeAndObject() throws Exception {
        // The key of stored agent secrets (README, IRT_CIPHER_SECRET): the import builds the request context of the target system.
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "transport-test-secret");
        }
        dev = LandscapeJobsTest.insertAgent("TDEV_" + RUN);
        qas = LandscapeJobsTest.insertAgent("TQAS_" + RUN);
        landscapeId = LandscapeJobsTest.createLandscape("transports " + RUN, true, dev, qas);
        iflow = new TrackedObject();
        iflow.setOrganizationId(ORG);
        iflow.setAgentId(dev.getId());
        iflow.setGroupId(UUID.randomUUID().toString());
        iflow.setName("Orders_" + RUN);
        iflow.setSwcName("Orders_package_" + RUN);
        iflow.setObjectType(TrackedObjectType.CPI_IFLOW);
        iflow.setCreationDate(new Date());
        iflow.setLastChangeDate(new Date());
        RunningProgram.bean(TrackedObjectDao.class).insert(iflow, false);
    }

    @AfterAll
    static void cleanUp() {
        for (int index = createdRows.size() - 1; index >= 0; index--) {
            RunningProgram.jdbc().update("DELETE FROM " + createdRows.get(index)[0] + " WHERE " + createdRows.get(index)[1] + " = ?", createdRows.get(index)[2]);
        }
        List<String> transportIds = RunningProgram.jdbc().queryForList("SELECT id FROM transport WHERE landscape_id = ?", String.class, landscapeId);
        for (String transportId : transportIds) {
            RunningProgram.jdbc().update("DELETE FROM transport_to_ticket_link WHERE transport_id = ?", transportId);
            RunningProgram.jdbc().update("DELETE FROM transport_item WHERE transport_id = ?", transportId);
            RunningProgram.jdbc().update("DELETE FROM transport WHERE id = ?", transportId);
        }
        RunningProgram.jdbc().update("DELETE FROM transport_configuration WHERE landscape_id = ?", landscapeId);
        for (String ticketId : ticketIds) {
            RunningProgram.jdbc().update("DELETE FROM ticket WHERE id = ?", ticketId);
        }
        RunningProgram.bean(TrackedObjectDao.class).deleteByIds(List.of(iflow.getId()), false);
        RunningProgram.jdbc().update("DELETE FROM landscape_item WHERE landscape_id = ?", landscapeId);
        RunningProgram.jdbc().update("DELETE FROM landscape WHERE id = ?", landscapeId);
        RunningProgram.bean(AgentDao.class).deleteByIdAndOrganizationId(dev.getId(), ORG, false);
        RunningProgram.bean(AgentDao.class).deleteByIdAndOrganizationId(qas.getId(), ORG, false);
    }

    @Test
    void transportOfTheTrackedObjectIsCreatedWithAnItemForEachSystem() throws Exception {
        // the organization's highest transport number so far
        String highest = UUID.randomUUID().toString();
        RunningProgram.jdbc().update("INSERT INTO transport (id, organization_id, technical_transport_id) VALUES (?, ?, 'TRN-900000000')", highest, ORG);
        StartTransportsResult result = createTransport(iflow.getId());
        RunningProgram.jdbc().update("DELETE FROM transport WHERE id = ?", highest);
        assertThat(result.getStage()).as(String.valueOf(result.getErrorMessage())).isEqualTo(StartTransportsResult.Stage.STARTED_SUCCESSFULLY);
        assertThat(result.getCreatedTransportIds()).hasSize(1);
        String transportId = result.getCreatedTransportIds().getFirst();

        Transport transport = RunningProgram.bean(TransportSearchService.class).findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportId, ORG, false);
        assertThat(transport.getLandscapeId()).isEqualTo(landscapeId);
        assertThat(transport.getStatus()).isEqualTo(TransportStatus.CREATED);
        assertThat(transport.getTransportType()).isEqualTo(TransportType.WEB_SERVICE);
        // numbered after the organization's highest transport (irt.config.transport-id-prefix), created by the user who started it
        assertThat(transport.getTechnicalTransportId()).isEqualTo("TRN-900000001");
        assertThat(transport.getCreatedBy()).isEqualTo("admin@irt.local");
        List<String> landscapeItemIds = RunningProgram.jdbc().queryForList(
            "SELECT id FROM landscape_item WHERE landscape_id = ? ORDER BY order_num", String.class, landscapeId);
        // the object leaves the source system and waits for its import into the target system
        List<Map<String, Object>> items = RunningProgram.jdbc().queryForList(
            "SELECT * FROM transport_item WHERE transport_id = ? ORDER BY source_transport_item DESC", transportId);
        assertThat(items).hasSize(2);
        assertThat(items.get(0)).containsEntry("landscape_item_id", landscapeItemIds.get(0)).containsEntry("tracked_object_id", iflow.getId())
            .containsEntry("status", "SOURCE").containsEntry("object_name", iflow.getName());
        assertThat(items.get(1)).containsEntry("landscape_item_id", landscapeItemIds.get(1)).containsEntry("status", "NOT_IMPORTED_YET")
            .containsEntry("source_transport_item_id", items.get(0).get("id")).containsEntry("prev_transport_item_id", items.get(0).get("id"));
    }

    @Test
    void importOfTheTransportGoesToTheTenantOfTheTargetSystem() throws Exception {
        createTransport(iflow.getId());
        // the transport just created: the landscape holds those of the other tests of the class too
        String transportId = RunningProgram.jdbc().queryForList("SELECT id FROM transport WHERE landscape_id = ? ORDER BY creation_date DESC",
            String.class, landscapeId).getFirst();

        TransportProcess process = finished(RunningProgram.bean(StartTransportProcessApi.class).importTransport(
            ImportRequest.create(transportId, false, false, "Administrator", "admin@irt.local", ORG, false)).getRegisteredTransportProcessId());

        // the agent of the target system is known, so the import fails only at its tenant, which no test plays here
        assertThat(String.join("\n", process.getProgressLog())).contains("GET http://127.0.0.1").doesNotContain("targetAgent");
        // the failed import has ended, so the transport isn't left "being processed"
        assertThat(RunningProgram.bean(TransportSearchService.class).findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportId, ORG, false)
            .getDeserializedAdditionalData().getImportProcessInfo().getEndDate()).isNotNull();
    }

    @Test
    void importAndRollbackReplaceTheIFlowInTheTenantOfTheTargetSystem() throws Exception {
        // Both systems are the tenant stand-in: the import writes the source version of the iFlow over the one
        // there, the rollback puts that one back. The tracked objects stand for what the (licensed)
        // synchronizations of the two systems would store.
        Agent source = tenantAgent("TSRC_" + RUN);
        Agent target = tenantAgent("TTGT_" + RUN);
        String landscape = LandscapeJobsTest.createLandscape("tenant " + RUN, true, source, target);
        createdRows.add(new String[]{"landscape", "id", landscape});
        createdRows.add(new String[]{"landscape_item", "landscape_id", landscape});
        List<String> itemIds = RunningProgram.jdbc().queryForList("SELECT id FROM landscape_item WHERE landscape_id = ? ORDER BY order_num", String.class, landscape);
        String flow = "Flow" + RUN;
        CpiTenantContent.createPackage("Pkg" + RUN);
        String flowRegId = CpiTenantContent.uploadIFlow("Pkg" + RUN, flow, iFlowZip(flow, "/before"));
        String sourceFlow = trackedIFlow(source, flow, null, "/imported");
        String targetFlow = trackedIFlow(target, flow, flowRegId, "/before");
        String transportId = UUID.randomUUID().toString();
        created("transport", transportId);
        RunningProgram.jdbc().update("INSERT INTO transport (id, organization_id, landscape_id, name, technical_transport_id, status, transport_type, active, "
            + "creation_date, additional_data) VALUES (?, ?, ?, ?, ?, 'CREATED', 'WEB_SERVICE', TRUE, now(), '{}')", transportId, ORG, landscape, flow, "TRN-" + RUN);
        created("transport_item", transportId + "-s");
        created("transport_item", transportId + "-t");
        RunningProgram.jdbc().update("INSERT INTO transport_item (id, transport_id, landscape_item_id, tracked_object_id, status, object_name, source_transport_item) "
            + "VALUES (?, ?, ?, ?, 'SOURCE', ?, TRUE)", transportId + "-s", transportId, itemIds.get(0), sourceFlow, flow);
        RunningProgram.jdbc().update("INSERT INTO transport_item (id, transport_id, landscape_item_id, status, source_transport_item, source_transport_item_id, "
            + "prev_transport_item_id) VALUES (?, ?, ?, 'NOT_IMPORTED_YET', FALSE, ?, ?)", transportId + "-t", transportId, itemIds.get(1), transportId + "-s", transportId + "-s");
        String token = RunningProgram.tokenWith("transport:read", "transport:execution");

        // the public API starts the import by the technical id and the rollback by the id; both answer the process id
        TransportProcess imported = finished(processId(RunningProgram.send("POST", "/api/v1/transport/TRN-" + RUN + "/import", null, token)));
        assertThat(imported.hasResultItemsWithErrors()).as(String.join("\n", imported.getProgressLog())).isFalse();
        assertThat(tenantIFlowModel(flow)).contains("/imported");
        // the user name of the SFTP receiver that logs on by public key is no credential the target system misses
        assertThat(TransportItem.deserializeAdditionalData(RunningProgram.jdbc().queryForObject("SELECT additional_data FROM transport_item WHERE id = ?",
            String.class, transportId + "-t")).getReadableNotFoundSecurityContentReferences()).isEmpty();

        // the synchronization of the target after the import records the imported version
        String importedVersion = UUID.randomUUID().toString();
        created("tracked_object", importedVersion);
        RunningProgram.jdbc().update("INSERT INTO tracked_object (id, organization_id, agent_id, group_id, name, swc_name, object_type, creation_date, last_change_date, "
            + "deleted, external_id, previous_version_id) SELECT ?, organization_id, agent_id, group_id, name, swc_name, object_type, now(), now(), FALSE, external_id, id "
            + "FROM tracked_object WHERE id = ?", importedVersion, targetFlow);
        RunningProgram.jdbc().update("UPDATE tracked_object SET next_version_id = ? WHERE id = ?", importedVersion, targetFlow);
        RunningProgram.jdbc().update("UPDATE transport_item SET status = 'IMPORTED_SUCCESSFULLY', tracked_object_id = ? WHERE id = ?", importedVersion, transportId + "-t");
        TransportProcess rolledBack = finished(processId(RunningProgram.send("POST", "/api/v1/transport/" + transportId + "/rollback", null, token)));
        assertThat(rolledBack.hasResultItemsWithErrors()).as(String.join("\n", rolledBack.getProgressLog())).isFalse();
        assertThat(tenantIFlowModel(flow)).contains("/before").doesNotContain("/imported");
    }

    @Test
    void importOfAnIFlowWhosePackageIsMissingInTheSourceSystemFailsOnlyThatIFlow() throws Exception {
        Agent source = tenantAgent("TMSR_" + RUN);
        Agent target = tenantAgent("TMTG_" + RUN);
        String landscape = LandscapeJobsTest.createLandscape("missing package " + RUN, true, source, target);
        createdRows.add(new String[]{"landscape", "id", landscape});
        createdRows.add(new String[]{"landscape_item", "landscape_id", landscape});
        List<String> itemIds = RunningProgram.jdbc().queryForList("SELECT id FROM landscape_item WHERE landscape_id = ? ORDER BY order_num", String.class, landscape);
        String flow = "Kept" + RUN;
        CpiTenantContent.createPackage("Pkg" + RUN);
        trackedIFlow(target, flow, CpiTenantContent.uploadIFlow("Pkg" + RUN, flow, iFlowZip(flow, "/before")), "/before");
        String lostFlow = trackedIFlow(source, "Lost" + RUN, null, "/lost");
        RunningProgram.jdbc().update("UPDATE tracked_object SET swc_name = ? WHERE id = ?", "Missing" + RUN, lostFlow);
        String transportId = UUID.randomUUID().toString();
        created("transport", transportId);
        RunningProgram.jdbc().update("INSERT INTO transport (id, organization_id, landscape_id, name, technical_transport_id, status, transport_type, active, "
            + "creation_date, additional_data) VALUES (?, ?, ?, ?, ?, 'CREATED', 'WEB_SERVICE', TRUE, now(), '{}')", transportId, ORG, landscape, flow, "TRM-" + RUN);
        for (String sourceFlow : List.of(trackedIFlow(source, flow, null, "/imported"), lostFlow)) {
            created("transport_item", sourceFlow + "-s");
            created("transport_item", sourceFlow + "-t");
            RunningProgram.jdbc().update("INSERT INTO transport_item (id, transport_id, landscape_item_id, tracked_object_id, status, source_transport_item) "
                + "VALUES (?, ?, ?, ?, 'SOURCE', TRUE)", sourceFlow + "-s", transportId, itemIds.get(0), sourceFlow);
            RunningProgram.jdbc().update("INSERT INTO transport_item (id, transport_id, landscape_item_id, status, source_transport_item, source_transport_item_id, "
                + "prev_transport_item_id) VALUES (?, ?, ?, 'NOT_IMPORTED_YET', FALSE, ?, ?)", sourceFlow + "-t", transportId, itemIds.get(1), sourceFlow + "-s", sourceFlow + "-s");
        }

        TransportProcess imported = finished(processId(RunningProgram.send("POST", "/api/v1/transport/" + transportId + "/import", null,
            RunningProgram.tokenWith("transport:read", "transport:execution"))));

        // the iFlow of the missing package fails alone: the other one is still imported
        assertThat(tenantIFlowModel(flow)).as(String.join("\n", imported.getProgressLog())).contains("/imported");
        assertThat(imported.hasResultItemsWithErrors()).isTrue();
    }

    @Test
    void deploymentStartsTheIFlowsOfASynchronizedPackageInTheTenantUndeploymentStopsOneAndACancelledDeploymentSkipsTheRest() throws Exception {
        Agent agent = tenantAgent("TDPL_" + RUN);
        String packageId = "Deployed_" + RUN;
        CpiTenantContent.createPackage(packageId);
        // an iFlow with an externalized parameter and a script, which the synchronization links under it
        CpiTenantContent.uploadIFlow(packageId, "Dpl_A_" + RUN, CpiTenantContent.iFlow("Dpl_A_" + RUN, "src/main/resources/parameters.prop",
            "receiver=https\\://a.example.com\n", "src/main/resources/script/a.groovy", "def a() { 1 }",
            "src/main/resources/scenarioflows/integrationflow/Dpl_A_" + RUN + ".iflw", iFlowModel("Dpl_A_" + RUN, "/Dpl_A_" + RUN)));
        for (String flow : List.of("Dpl_B_" + RUN, "Dpl_C_" + RUN, "Dpl_D_" + RUN)) {
            CpiTenantContent.uploadIFlow(packageId, flow, iFlowZip(flow, "/" + flow));
        }
        try {
            SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agent.getId(), "{\"registryTypes\":[\"CLOUD_INTEGRATION\"]}"));
            List<String> flowIds = RunningProgram.jdbc().queryForList("SELECT id FROM tracked_object WHERE agent_id = ? AND object_type = 'CPI_IFLOW' AND swc_name = ? "
                + "AND NOT deleted AND next_version_id IS NULL ORDER BY name", String.class, agent.getId(), packageId);
            assertThat(RunningProgram.jdbc().queryForList("SELECT c.object_type FROM tracked_object_to_tracked_object_link l JOIN tracked_object c ON c.id = l.child_id "
                + "WHERE l.parent_id = ?", String.class, flowIds.getFirst())).containsExactlyInAnyOrder("CPI_IFLOW_CONFIGURATION", "SCRIPT");

            JsonNode deployed = deployment(agent, flowIds.subList(0, 2), "DEPLOY", "", false);
            assertThat(deployed.path("successCount").asInt()).as(deployed.path("progressLog").toString()).isEqualTo(2);
            assertThat(runtimeStatus("Dpl_A_" + RUN)).isEqualTo("STARTED");
            assertThat(runtimeStatus("Dpl_B_" + RUN)).isEqualTo("STARTED");

            JsonNode undeployed = deployment(agent, flowIds.subList(0, 1), "UNDEPLOY", "", false);
            assertThat(undeployed.path("successCount").asInt()).as(undeployed.path("progressLog").toString()).isEqualTo(1);
            assertThat(CpiTenantContent.call("GET", "/api/v1/IntegrationRuntimeArtifacts('Dpl_A_" + RUN + "')", null).statusCode()).isEqualTo(404);
            assertThat(runtimeStatus("Dpl_B_" + RUN)).isEqualTo("STARTED");
            // what the tool changed on the system, by its user
            assertThat(RunningProgram.jdbc().queryForList("SELECT change_type || ' ' || object_name || ' ' || executed_by FROM object_version_changed_by_garravan "
                + "WHERE agent_id = ? ORDER BY executed_on, change_type", String.class, agent.getId())).containsExactlyInAnyOrder(
                "DEPLOYED Dpl_A_" + RUN + " admin@irt.local from Acme Tool", "DEPLOYED Dpl_B_" + RUN + " admin@irt.local from Acme Tool",
                "UNDEPLOYED Dpl_A_" + RUN + " admin@irt.local from Acme Tool");

            // three iFlows deployed one at a time, 5 seconds apart, cancelled once the first is started
            JsonNode cancelled = deployment(agent, List.of(flowIds.get(0), flowIds.get(2), flowIds.get(3)), "DEPLOY",
                ",\"deploymentBatchSize\":1,\"deploymentDelayInSeconds\":5", true);
            assertThat(List.of(cancelled.path("successCount").asInt(), cancelled.path("skippedCount").asInt())).as(cancelled.path("progressLog").toString())
                .containsExactly(1, 2);
            List<Integer> runtimeArtifacts = new ArrayList<>();
            for (String flow : List.of("Dpl_A_", "Dpl_C_", "Dpl_D_")) {
                runtimeArtifacts.add(CpiTenantContent.call("GET", "/api/v1/IntegrationRuntimeArtifacts('" + flow + RUN + "')", null).statusCode());
            }
            assertThat(runtimeArtifacts).containsExactlyInAnyOrder(200, 404, 404);
            String processId = cancelled.path("requestId").asString();
            RunningProgram.assertRefused(RunningProgram.post("/api/deployment/" + processId + "/cancel", ""), "Deployment process " + processId + " isn't running");
        } finally {
            RunningProgram.jdbc().update("DELETE FROM object_version_changed_by_garravan WHERE agent_id = ?", agent.getId());
            RunningProgram.jdbc().update("DELETE FROM cpi_integration_object_data WHERE integration_object_id IN (SELECT id FROM integration_object WHERE agent_id = ?)",
                agent.getId());
            RunningProgram.jdbc().update("DELETE FROM integration_object WHERE agent_id = ?", agent.getId());
            RunningProgram.jdbc().update("DELETE FROM tracked_object_to_tracked_object_link WHERE parent_id IN (SELECT id FROM tracked_object WHERE agent_id = ?)", agent.getId());
            RunningProgram.jdbc().update("DELETE FROM blob_store_entry WHERE id IN (SELECT payload_id FROM tracked_object WHERE agent_id = ?)", agent.getId());
            RunningProgram.jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", agent.getId());
        }
    }

    @Test
    void completionOfABatchMakesItsTransportsImportedSoTheirTicketIsResolved() throws Exception {
        // two transports of a ticket, imported in one batch into the target system (as the batch import leaves them)
        List<String> itemIds = RunningProgram.jdbc().queryForList("SELECT id FROM landscape_item WHERE landscape_id = ? ORDER BY order_num", String.class, landscapeId);
        String ticketId = UUID.randomUUID().toString();
        ticketIds.add(ticketId);
        RunningProgram.jdbc().update("INSERT INTO ticket (id, organization_id, name, ticket_type, status, creation_date, created_by, technical_ticket_id, "
            + "source_landscape_id, target_landscape_id) VALUES (?, ?, 'Batch', 'DEVELOPMENT', 'IN_TRANSPORT', now(), 'admin@irt.local', ?, ?, ?)",
            ticketId, ORG, "TCK-" + RUN, landscapeId, landscapeId);
        String batchId = UUID.randomUUID().toString();
        for (int index = 0; index < 2; index++) {
            String transportId = UUID.randomUUID().toString();
            createdRows.add(new String[]{"transport_to_ticket_link", "transport_id", transportId});
            created("transport", transportId);
            RunningProgram.jdbc().update("INSERT INTO transport (id, organization_id, landscape_id, name, technical_transport_id, status, transport_type, active, "
                + "batch_id, creation_date, additional_data) VALUES (?, ?, ?, 'Batch', ?, 'CREATED', 'WEB_SERVICE', TRUE, ?, now(), '{}')", transportId, ORG, landscapeId,
                "TRB-" + index + RUN, batchId);
            created("transport_item", transportId + "-s");
            created("transport_item", transportId + "-t");
            RunningProgram.jdbc().update("INSERT INTO transport_item (id, transport_id, landscape_item_id, tracked_object_id, status, object_name, source_transport_item) "
                + "VALUES (?, ?, ?, ?, 'SOURCE', ?, TRUE)", transportId + "-s", transportId, itemIds.get(0), iflow.getId(), iflow.getName());
            RunningProgram.jdbc().update("INSERT INTO transport_item (id, transport_id, landscape_item_id, status, source_transport_item, source_transport_item_id, "
                + "prev_transport_item_id) VALUES (?, ?, ?, 'IMPORTED_SUCCESSFULLY', FALSE, ?, ?)", transportId + "-t", transportId, itemIds.get(1), transportId + "-s",
                transportId + "-s");
            RunningProgram.jdbc().update("INSERT INTO transport_to_ticket_link (transport_id, ticket_id) VALUES (?, ?)", transportId, ticketId);
        }
        String token = RunningProgram.tokenWith("transport:read", "transport:execution");

        HttpResponse<String> completed = RunningProgram.send("POST", "/api/v1/transport/batch-complete?batchId=" + batchId, null, token);
        assertThat(completed.statusCode()).as(completed.body()).isEqualTo(200);
        for (JsonNode processId : JSON.readTree(completed.body()).path("transportProcessIds")) {
            TransportProcess process = finished(processId.asString());
            assertThat(process.hasResultItemsWithErrors()).as(String.join("\n", process.getProgressLog())).isFalse();
        }
        assertThat(RunningProgram.jdbc().queryForList("SELECT status FROM transport WHERE batch_id = ?", String.class, batchId)).containsExactly("IMPORTED", "IMPORTED");

        HttpResponse<String> resolved = RunningProgram.post("/api/ticket/resolve-tickets", "{\"items\":[{\"ticketId\":\"" + ticketId + "\",\"ticketTransition\":\"RESOLVE\"}]}");
        assertThat(resolved.statusCode()).as(resolved.body()).isEqualTo(200);
        assertThat(RunningProgram.jdbc().queryForObject("SELECT status FROM ticket WHERE id = ?", String.class, ticketId)).isEqualTo("COMPLETED");
    }

    @Test
    void piTransportOfAChannelAndAnIcoIsImportedIntoTheSecondPiSystemAndRolledBack() throws Exception {
        // two PI systems of this test: the source's channel and ICO change, which the other classes' PI stand-in keeps as it is
        PiHttpStandIn sourcePi = PiHttpStandIn.start(0);
        PiHttpStandIn secondPi = PiHttpStandIn.start(0);
        try {
            Agent source = piAgent("PSRC_" + RUN, sourcePi.port());
            Agent target = piAgent("PTGT_" + RUN, secondPi.port());
            String landscape = LandscapeJobsTest.createLandscape("pi " + RUN, true, source, target);
            createdRows.add(new String[]{"landscape", "id", landscape});
            createdRows.add(new String[]{"landscape_item", "landscape_id", landscape});
            RunningProgram.jdbc().update("UPDATE landscape SET platform = 'PRO', integrated_transport_mgmt = TRUE WHERE id = ?", landscape);
            // the source's channel and ICO change, then the synchronizations of both systems (behind the licence check) store them
            String icoObjectId = changeChannelAndIco(source);
            synchronizeChannelsAndIcos(source);
            synchronizeChannelsAndIcos(target);
            List<Object> former = channelAndIco(target);
            assertThat(former).isNotEqualTo(channelAndIco(source));
            List<String> objectIds = RunningProgram.jdbc().queryForList("SELECT id FROM tracked_object WHERE agent_id = ? AND name IN (?, ?) AND next_version_id IS NULL",
                String.class, source.getId(), "|BS_SHOP|CC_SOAP_Sender", "|BS_SHOP|SI_Order_Out|urn:acme:orders||");
            assertThat(objectIds).hasSize(2);

            CreateTransportRequest request = new CreateTransportRequest();
            request.setLandscapeId(landscape);
            request.setTrackedObjectIds(objectIds);
            StartTransportsResult created = startTransports(request);
            assertThat(created.getStage()).as(String.valueOf(created.getErrorMessage())).isEqualTo(StartTransportsResult.Stage.STARTED_SUCCESSFULLY);
            String transportId = created.getCreatedTransportIds().getFirst();
            created("transport", transportId);
            createdRows.add(new String[]{"transport_item", "transport_id", transportId});
            assertThat(RunningProgram.jdbc().queryForObject("SELECT additional_data FROM transport WHERE id = ?", String.class, transportId))
                .contains("\"registryType\":\"INTEGRATION_DIRECTORY\"");
            String token = RunningProgram.tokenWith("transport:read", "transport:execution");

            TransportProcess imported = finished(processId(RunningProgram.send("POST", "/api/v1/transport/" + transportId + "/import", null, token)));
            assertThat(imported.hasResultItemsWithErrors()).as(String.join("\n", imported.getProgressLog())).isFalse();
            // activated in a change list of the target system's user, with the source's channel and ICO
            assertThat(targetChannel(target)).as(String.join("\n", imported.getProgressLog())).contains("PIUSER");
            assertThat(channelAndIco(target)).isEqualTo(channelAndIco(source));
            // the ICO (its object id the same there) was opened and saved again in the import's change list through the object access EJB
            assertThat(secondPi.system().directory().changelist(new XiKey(GUID.parseHexGUID(icoObjectId), XiTypeId.ALL_IN_ONE)))
                .as(String.join("\n", imported.getProgressLog())).isEqualTo(GUID.parseHexGUID(imported.getChangeListHolder().getChangeListID().getChangeListID()));

            // the target's synchronization after the import records the imported objects
            synchronizeChannelsAndIcos(target);
            TransportProcess rolledBack = finished(processId(RunningProgram.send("POST", "/api/v1/transport/" + transportId + "/rollback", null, token)));
            assertThat(rolledBack.hasResultItemsWithErrors()).as(String.join("\n", rolledBack.getProgressLog())).isFalse();
            assertThat(channelAndIco(target)).isEqualTo(former);
        } finally {
            sourcePi.stop();
            secondPi.stop();
        }
    }

    @Test
    void b2bTransportOfATicketWithASynchronizedAgreementImportsItsArchiveIntoTheTargetTpm() throws Exception {
        // DEV is the TPM of the tenant stand-in, QAS the TPM of a second one
        CpiTenantStandIn qasTenant = CpiTenantStandIn.start(0).register(TpmStandIn.PREFIX, new TpmStandIn());
        try {
            Agent source = tpmAgent("BDEV_" + RUN, CpiTenantContent.port());
            Agent target = tpmAgent("BQAS_" + RUN, qasTenant.port());
            String landscape = LandscapeJobsTest.createLandscape("b2b " + RUN, true, source, target);
            createdRows.add(new String[]{"landscape", "id", landscape});
            createdRows.add(new String[]{"landscape_item", "landscape_id", landscape});
            RequestContext sourceContext = RunningProgram.bean(RequestContextCreationService.class).createRequestContext(source);
            CreateBusinessEntityRequest partner = new CreateBusinessEntityRequest("TRADING_PARTNER");
            partner.setName("Soylent " + RUN);
            partner.setShortName("SOYL");
            String partnerId = RunningProgram.bean(TradingPartnerClient.class).createPartnerProfile(sourceContext, partner).getId();
            CreateSystemRequest erp = new CreateSystemRequest();
            erp.setName("ERP");
            erp.setSystemType("st-s4hana");
            RunningProgram.bean(TradingPartnerClient.class).createSystem(sourceContext, partnerId, erp);
            AgreementCreationRequest agreement = new AgreementCreationRequest();
            agreement.setDisplayName("Orders from Soylent " + RUN);
            agreement.setAgreementTemplateId("at-orders");
            agreement.setCompanyId("myCompany");
            agreement.setTradingPartnerId(partnerId);
            String agreementId = RunningProgram.bean(AgreementClient.class).createAgreementAndGetId(sourceContext, agreement);
            SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(SynchronizationBehindLicenceCheck.runAfterLicenceCheck(
                SynchronizationBehindLicenceCheck.start(source.getId(), "{\"registryTypes\":[\"CLOUD_TPM\"]}")));

            CreateTransportRequest request = new CreateTransportRequest();
            request.setLandscapeId(landscape);
            request.setTrackedObjectIds(RunningProgram.jdbc().queryForList("SELECT id FROM tracked_object WHERE agent_id = ? AND name = ? AND next_version_id IS NULL",
                String.class, source.getId(), agreementId));
            StartTransportsResult created = startTransports(request);
            assertThat(created.getStage()).as(String.valueOf(created.getErrorMessage())).isEqualTo(StartTransportsResult.Stage.STARTED_SUCCESSFULLY);
            String transportId = created.getCreatedTransportIds().getFirst();
            created("transport", transportId);
            createdRows.add(new String[]{"transport_item", "transport_id", transportId});
            createdRows.add(new String[]{"transport_to_ticket_link", "transport_id", transportId});
            String ticketId = UUID.randomUUID().toString();
            ticketIds.add(ticketId);
            RunningProgram.jdbc().update("INSERT INTO ticket (id, organization_id, name, ticket_type, status, creation_date, created_by, technical_ticket_id, "
                + "source_landscape_id, target_landscape_id) VALUES (?, ?, 'Orders', 'DEVELOPMENT', 'IN_TRANSPORT', now(), 'admin@irt.local', ?, ?, ?)",
                ticketId, ORG, "TCB-" + RUN, landscape, landscape);
            RunningProgram.jdbc().update("INSERT INTO transport_to_ticket_link (transport_id, ticket_id) VALUES (?, ?)", transportId, ticketId);

            // the import of a development ticket's B2B objects is refused by its licence check; then its B2B part after the check
            ImportRequest importRequest = ImportRequest.create(transportId, false, false, "Administrator", "admin@irt.local", ORG, false);
            assertThatThrownBy(() -> RunningProgram.bean(StartTransportProcessApi.class).importTransport(importRequest))
                .isInstanceOf(LicenseException.class).hasMessageContaining("no license for B2B");
            TransportProcess process = RunningProgram.bean(TransportProcessManager.class).registerNewTransportProcesses(
                List.of(RunningProgram.bean(StartTransportProcessRequestFactory.class).create(importRequest))).getFirst();
            RunningProgram.bean(B2BTransportService.class).transportAfterLicenceCheck(process, process.getResultItems());

            // the archive's objects (company, partner with its system, system types, agreement with its B2B scenario, MIG and MAG) are imported into QAS
            String log = String.join("\n", process.getProgressLog());
            assertThat(log).contains(" completed, 0 failed").contains("Import archive task is completed successfully");
            assertThat(process.getResultItems()).as(log).extracting(ObjectTransportContext::getStatus).containsExactly(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
            assertThat(RunningProgram.jdbc().queryForList("SELECT status FROM transport_item WHERE transport_id = ? AND NOT source_transport_item", String.class, transportId))
                .containsExactly("SYNCHRONIZATION_REQUIRED");
            RequestContext targetContext = RunningProgram.bean(RequestContextCreationService.class).createRequestContext(target);
            assertThat(RunningProgram.bean(TradingPartnerClient.class).getAggregatedPartnerProfile(targetContext, partnerId).getSystems())
                .extracting("name").containsExactly("ERP");
            JSONObject choreography = RunningProgram.bean(B2BScenarioClient.class).getB2BScenariosForAgreementAsJsonObject(targetContext, agreementId)
                .getJSONArray("BusinessTransactions").getJSONObject(0).getJSONArray("BusinessTransactionActivities").getJSONObject(0)
                .getJSONObject("ChoreographyProperties").getJSONObject("Properties");
            assertThat(choreography.getJSONObject("SENDER_INTERCHANGE").getJSONObject("Properties").getString("ObjectGUID")).isEqualTo("migv-orders-1");
            assertThat(choreography.getJSONObject("MAPPING").getJSONObject("Properties").getString("ObjectGUID")).isEqualTo("magv-orders-1");
        } finally {
            qasTenant.stop();
        }
    }

    @Test
    void transportIsFoundAndDeclinedByTheReviewerOfItsTargetSystem() throws Exception {
        String landscape = LandscapeJobsTest.createLandscape("approval " + RUN, true, dev, qas);
        createdRows.add(new String[]{"landscape", "id", landscape});
        createdRows.add(new String[]{"landscape_item", "landscape_id", landscape});
        RunningProgram.jdbc().update("UPDATE landscape_item SET require_approval = TRUE, system_description = 'Quality', "
            + "additional_data = '{\"reviewerEmails\":[\"reviewer@irt.local\"]}' WHERE landscape_id = ? AND order_num = 1", landscape);
        List<String> itemIds = RunningProgram.jdbc().queryForList("SELECT id FROM landscape_item WHERE landscape_id = ? ORDER BY order_num", String.class, landscape);
        String transportId = UUID.randomUUID().toString();
        created("transport", transportId);
        RunningProgram.jdbc().update("INSERT INTO transport (id, organization_id, landscape_id, name, technical_transport_id, status, transport_type, active, "
            + "creation_date, additional_data) VALUES (?, ?, ?, 'Approved orders', ?, 'CREATED', 'WEB_SERVICE', TRUE, now(), '{}')", transportId, ORG, landscape, "TRA-" + RUN);
        created("transport_item", transportId + "-s");
        created("transport_item", transportId + "-t");
        RunningProgram.jdbc().update("INSERT INTO transport_item (id, transport_id, landscape_item_id, tracked_object_id, status, object_name, source_transport_item) "
            + "VALUES (?, ?, ?, ?, 'SOURCE', ?, TRUE)", transportId + "-s", transportId, itemIds.get(0), iflow.getId(), iflow.getName());
        RunningProgram.jdbc().update("INSERT INTO transport_item (id, transport_id, landscape_item_id, status, source_transport_item, source_transport_item_id, "
            + "prev_transport_item_id) VALUES (?, ?, ?, 'NOT_IMPORTED_YET', FALSE, ?, ?)", transportId + "-t", transportId, itemIds.get(1), transportId + "-s", transportId + "-s");
        String token = RunningProgram.tokenWith("transport:read", "transport:approval");

        HttpResponse<String> search = RunningProgram.send("POST", "/api/v1/transport/search", "{\"landscapeId\":\"" + landscape + "\",\"initTransportItems\":true}", token);
        assertThat(search.statusCode()).as(search.body()).isEqualTo(200);
        JsonNode found = JSON.readTree(search.body());
        assertThat(found).hasSize(1);
        assertThat(found.get(0).path("technicalTransportId").asString()).isEqualTo("TRA-" + RUN);
        assertThat(found.get(0).path("transportItems")).hasSize(2);

        // only a reviewer of the target system decides
        RunningProgram.assertRefused(RunningProgram.send("POST", "/api/v1/transport/TRA-" + RUN + "/approval", "{\"approved\":false}", token),
            "User Administrator isn't a reviewer of Quality");
        RunningProgram.jdbc().update("UPDATE landscape_item SET additional_data = '{\"reviewerEmails\":[\"admin@irt.local\"]}' WHERE landscape_id = ? AND order_num = 1",
            landscape);
        HttpResponse<String> declined = RunningProgram.send("POST", "/api/v1/transport/TRA-" + RUN + "/approval", "{\"approved\":false,\"comment\":\"not yet\"}", token);
        assertThat(declined.statusCode()).as(declined.body()).isEqualTo(200);
        assertThat(JSON.readTree(declined.body()).path("message").asString()).isEqualTo("Approval process was completed");
        assertThat(RunningProgram.jdbc().queryForMap("SELECT status, active FROM transport WHERE id = ?", transportId))
            .containsEntry("status", "DECLINED").containsEntry("active", false);

        // a declined transport is final
        HttpResponse<String> again = RunningProgram.send("POST", "/api/v1/transport/" + transportId + "/approval", "{\"approved\":true}", token);
        RunningProgram.assertRefused(again, "Transport TRA-" + RUN + " is DECLINED, it can't be approved or declined");
    }

    @Test
    void transportOfAnUnknownTrackedObjectFails() throws Exception {
        String unknownId = UUID.randomUUID().toString();
        StartTransportsResult result = createTransport(unknownId);
        assertThat(result.getStage()).isEqualTo(StartTransportsResult.Stage.FAILED);
        assertThat(result.getErrorMessage()).contains("Tracked object " + unknownId + " is not found");
        assertThat(RunningProgram.jdbc().queryForObject(
            "SELECT count(*) FROM transport t JOIN transport_item i ON i.transport_id = t.id WHERE t.landscape_id = ? AND i.tracked_object_id = ?",
            Integer.class, landscapeId, unknownId)).isZero();
    }

    @Test
    void transportOfADevelopmentTicketIsRefusedWithoutLicence() {
        Ticket ticket = new Ticket();
        ticket.setOrganizationId(ORG);
        ticket.setName("Orders change " + RUN);
        ticket.setTicketType(TicketType.DEVELOPMENT);
        ticket.setStatus(TicketStatus.IN_TRANSPORT);
        ticket.setSourceLandscapeId(landscapeId);
        ticket.setCreationDate(new Date());
        RunningProgram.bean(TicketDao.class).insert(ticket, false);
        ticketIds.add(ticket.getId());
        CreateTransportRequest request = new CreateTransportRequest();
        request.setLandscapeId(landscapeId);
        request.setTicketIds(List.of(ticket.getId()));
        request.setTrackedObjectIds(List.of(iflow.getId()));
        int transportsBefore = RunningProgram.jdbc().queryForObject("SELECT count(*) FROM transport WHERE landscape_id = ?", Integer.class, landscapeId);

        assertThatThrownBy(() -> RunningProgram.bean(CreateTransportsProcessApi.class)
            .createTransports(List.of(request), ORG, "Administrator", "admin@irt.local"))
            .isInstanceOf(LicenseException.class).hasMessageContaining("no license for DEVOPS");
        // the refused start puts the ticket back in development
        assertThat(RunningProgram.jdbc().queryForObject("SELECT status FROM ticket WHERE id = ?", String.class, ticket.getId())).isEqualTo("IN_DEVELOPMENT");
        assertThat(RunningProgram.jdbc().queryForObject("SELECT count(*) FROM transport WHERE landscape_id = ?", Integer.class, landscapeId))
            .isEqualTo(transportsBefore);
    }

    @Test
    void staticValuesAreSetAndResetInTheStoredTransportConfigurationOfTheTargetSystem() {
        String targetItemId = RunningProgram.jdbc().queryForObject(
            "SELECT id FROM landscape_item WHERE landscape_id = ? AND order_num = 1", String.class, landscapeId);
        TransportConfiguration configuration = new TransportConfiguration();
        configuration.setLandscapeId(landscapeId);
        configuration.setTrackedObjectGroupId(iflow.getGroupId());
        configuration.setTrackedObjectId(iflow.getId());
        CpiIflowTransportConfigurationData data = new CpiIflowTransportConfigurationData();
        data.setExternalConfigurationParameters(List.of(parameter("Address", targetItemId, null), parameter("Timeout", targetItemId, "60000")));
        configuration.setAdditionalData(TransportConfiguration.serializeAdditionalData(new TransportConfiguration.AdditionalData(data)));
        TransportConfigurationDao dao = RunningProgram.bean(TransportConfigurationDao.class);
        dao.insert(configuration, false);

        UpdateTransportConfigurationWithStaticValuesRequestV1 request = new UpdateTransportConfigurationWithStaticValuesRequestV1();
        request.setLandscapeName("transports " + RUN);
        request.setObjectName(iflow.getName());
        request.setParameterNameToStaticValue(Map.of("Address", "https://qas.example/orders"));
        request.setParameterNamesToReset(List.of("Timeout"));
        TransportConfigurationSimpleService service = RunningProgram.bean(TransportConfigurationSimpleService.class);
        service.updateTransportConfigurationWithStaticValues(request, ORG, "Administrator");

        assertThat(storedValues(dao)).containsExactly(Map.of(targetItemId, "https://qas.example/orders"), Map.of());

        // an unknown parameter changes nothing
        request.setParameterNameToStaticValue(Map.of("Address", "https://other.example", "Missing", "x"));
        request.setParameterNamesToReset(null);
        assertThatThrownBy(() -> service.updateTransportConfigurationWithStaticValues(request, ORG, "Administrator"))
            .isInstanceOf(ObjectNotFoundException.class).hasMessage("Transport configuration has no parameter Missing");
        assertThat(storedValues(dao)).containsExactly(Map.of(targetItemId, "https://qas.example/orders"), Map.of());
    }

    private static TransportConfigurationParameterData parameter(String name, String landscapeItemId, String value) {
        TransportConfigurationParameterData parameter = new TransportConfigurationParameterData();
        parameter.setTransportConfigurationParameterMetadata(new CpiIflowTransportConfigurationParameterMetadata(name));
        if (value != null) {
            parameter.getLandscapeItemIdToValue().put(landscapeItemId, value);
        }
        return parameter;
    }

    private List<Map<String, String>> storedValues(TransportConfigurationDao dao) {
        TransportConfiguration stored = dao.getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
            landscapeId, List.of(iflow.getGroupId()), false).getFirst();
        return ((CpiIflowTransportConfigurationData) stored.getDeserializedAdditionalData().getTransportConfigurationData())
            .getExternalConfigurationParameters().stream().map(TransportConfigurationParameterData::getLandscapeItemIdToValue).toList();
    }

    /**
     * The finished deployment process the deployment endpoint started for the tracked objects of
     * the agent (with the request's further members), as its process endpoint reads it; with cancel,
     * cancelled through its endpoint once one object is deployed.
     */
    private static JsonNode deployment(Agent agent, List<String> trackedObjectIds, String operation, String members, boolean cancel) throws Exception {
        HttpResponse<String> started = RunningProgram.post("/api/deployment", "{\"agentId\":\"" + agent.getId() + "\",\"operation\":\"" + operation
            + "\",\"trackedObjectIds\":" + JSON.writeValueAsString(trackedObjectIds) + members + "}");
        assertThat(started.statusCode()).as(started.body()).isEqualTo(200);
        String processId = JSON.readTree(started.body()).path("data").asString();
        long deadline = System.currentTimeMillis() + 60_000;
        JsonNode process = JSON.readTree(RunningProgram.get("/api/deployment/" + processId).body()).path("data");
        while (!process.path("finished").asBoolean() && System.currentTimeMillis() < deadline) {
            if (cancel && process.path("successCount").asInt() == 1) {
                HttpResponse<String> cancelled = RunningProgram.post("/api/deployment/" + processId + "/cancel", "");
                assertThat(cancelled.statusCode()).as(cancelled.body()).isEqualTo(200);
                cancel = false;
            }
            Thread.sleep(200);
            process = JSON.readTree(RunningProgram.get("/api/deployment/" + processId).body()).path("data");
        }
        return process;
    }

    private static String runtimeStatus(String flow) throws Exception {
        return CpiTenantContent.json("/api/v1/IntegrationRuntimeArtifacts('" + flow + "')").path("d").path("Status").asString();
    }

    private static TransportProcess finished(String processId) throws Exception {
        TransportProcessManager processes = RunningProgram.bean(TransportProcessManager.class);
        long deadline = System.currentTimeMillis() + 30_000;
        TransportProcess process = processes.getTransportProcess(processId).orElseThrow();
        while (process.getStage() != TransportProcessStage.FINISHED && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            process = processes.getTransportProcess(processId).orElseThrow();
        }
        return process;
    }

    /**
     * The transport process id of a public API answer that started one.
     */
    private static String processId(HttpResponse<String> started) {
        assertThat(started.statusCode()).as(started.body()).isEqualTo(200);
        return JSON.readTree(started.body()).path("transportProcessId").asString();
    }

    private static void created(String table, String id) {
        createdRows.add(new String[]{table, "id", id});
    }

    /**
     * A CPI agent of the tenant stand-in.
     */
    private static Agent tenantAgent(String systemId) {
        Agent agent = LandscapeJobsTest.insertAgent(systemId);
        createdRows.add(new String[]{"agent", "id", agent.getId()});
        RunningProgram.jdbc().update("UPDATE agent SET port = ?, username = ?, passwd = ? WHERE id = ?", CpiTenantContent.port(), CpiTenantContent.USER,
            GarravanCipher.create().encrypt(CpiTenantContent.PASSWORD), agent.getId());
        return agent;
    }

    /**
     * A PRO agent of a PI stand-in (its user, the object access EJB on the same port).
     */
    private static Agent piAgent(String systemId, int port) {
        Agent agent = LandscapeJobsTest.insertAgent(systemId);
        createdRows.add(new String[]{"agent", "id", agent.getId()});
        createdRows.add(new String[]{"tracked_object", "agent_id", agent.getId()});
        createdRows.add(new String[]{"integration_object", "agent_id", agent.getId()});
        RunningProgram.jdbc().update("UPDATE agent SET platform = 'PRO', port = ?, username = 'PIUSER', passwd = ?, additional_data = ? WHERE id = ?", port,
            GarravanCipher.create().encrypt("changeit"), "{\"jmsPort\":" + port + "}", agent.getId());
        return RunningProgram.bean(AgentDao.class).getByIdAndOrganizationId(agent.getId(), ORG);
    }

    /**
     * A CPI agent of the TPM of a tenant stand-in on the port, with the objects its synchronization stores.
     */
    private static Agent tpmAgent(String systemId, int port) {
        Agent agent = tenantAgent(systemId);
        createdRows.add(new String[]{"tracked_object", "agent_id", agent.getId()});
        RunningProgram.jdbc().update("UPDATE agent SET port = ? WHERE id = ?", port, agent.getId());
        return RunningProgram.bean(AgentDao.class).getByIdAndOrganizationId(agent.getId(), ORG);
    }

    private static void synchronizeChannelsAndIcos(Agent agent) throws Exception {
        String started = RunningProgram.post("/api/ctt/agent/" + agent.getId() + "/sync",
            "{\"registryTypes\":[\"INTEGRATION_DIRECTORY\"],\"objectTypes\":[\"CHANNEL\",\"ICO\"]}").body();
        SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.refused(
            started.replaceAll("(?s).*\"synchronizationResultId\"\\s*:\\s*\"([^\"]+)\".*", "$1")));
    }

    /**
     * The active channel CC_SOAP_Sender of the target system, as its directory reads it.
     */
    private static String targetChannel(Agent target) {
        Agent agent = RunningProgram.bean(AgentDao.class).getByIdAndOrganizationId(target.getId(), ORG);
        return RunningProgram.bean(CommunicationChannelClient.class).readByHmi(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
            new CommunicationChannelID("", "BS_SHOP", "CC_SOAP_Sender"), null);
    }

    /**
     * The channel CC_SOAP_Sender and the ICO of SI_Order_Out of a PI system, as its directory reads them, without their
     * administrative data.
     */
    private static List<Object> channelAndIco(Agent agent) {
        ConnectionProperties connection = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        return List.of(channel(connection), ico(connection));
    }

    private static CommunicationChannel channel(ConnectionProperties connection) {
        CommunicationChannel channel = RunningProgram.bean(CommunicationChannelClient.class).readAll(connection).stream()
            .map(object -> object.as(CommunicationChannel.class)).filter(candidate -> candidate.getCommunicationChannelID().getChannelID().equals("CC_SOAP_Sender"))
            .findFirst().orElseThrow();
        channel.setAdministrativeData(null);
        return channel;
    }

    private static IntegratedConfiguration750 ico(ConnectionProperties connection) {
        IntegratedConfiguration750 ico = RunningProgram.bean(IntegratedConfiguration750Client.class).readAll(connection).stream()
            .map(object -> object.as(IntegratedConfiguration750.class)).filter(candidate -> candidate.getIntegratedConfigurationID().getInterfaceName().equals("SI_Order_Out"))
            .findFirst().orElseThrow();
        ico.setAdministrativeData(null);
        return ico;
    }

    /**
     * Gives the channel CC_SOAP_Sender of a PI system another message protocol and the ICO of SI_Order_Out a prefix mapped to its
     * namespace, in a change list that is activated; answers the object id of the ICO as the directory names it.
     */
    private static String changeChannelAndIco(Agent agent) {
        ConnectionProperties connection = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        ChangeListID changeList = RunningProgram.bean(ChangeListClient.class).create(connection, "Orders " + RUN);
        CommunicationChannel channel = channel(connection);
        channel.setMessageProtocol("SOAP 1.2");
        RunningProgram.bean(CommunicationChannelClient.class).saveOrUpdate(connection, List.of(channel), changeList, false);
        IntegratedConfiguration750 ico = ico(connection);
        ico.setPrefixNamespaceMapping(List.of(PrefixNamespaceMapping.builder().prefix("ord").uRI("urn:acme:orders").build()));
        String objectId = RunningProgram.bean(IntegratedConfiguration750Client.class).saveOrUpdate(connection, List.of(ico), changeList, false)
            .getObjectModifyID().findValue("ObjectID").asString();
        RunningProgram.bean(ChangeListClient.class).activate(connection, changeList);
        return objectId;
    }

    private static String iFlowModel(String id, String urlPath) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" "
            + "xmlns:ifl=\"http:///com.sap.ifl.model/Ifl.xsd\" id=\"Definitions_" + id + "\" targetNamespace=\"http://www.sap.com/ifl\">"
            + "<bpmn2:collaboration id=\"Collaboration_1\"><bpmn2:extensionElements><ifl:property><key>urlPath</key><value>" + urlPath
            + "</value></ifl:property></bpmn2:extensionElements><bpmn2:participant id=\"Participant_Process\" ifl:type=\"IntegrationProcess\" processRef=\"Process_1\"/>"
            + "<bpmn2:participant id=\"Participant_Files\" ifl:type=\"EndpointRecevier\" name=\"Files\"/>"
            + "<bpmn2:messageFlow id=\"MessageFlow_Files\" sourceRef=\"EndEvent_1\" targetRef=\"Participant_Files\"><bpmn2:extensionElements>"
            + "<ifl:property><key>ComponentType</key><value>SFTP</value></ifl:property><ifl:property><key>direction</key><value>Receiver</value></ifl:property>"
            + "<ifl:property><key>authentication</key><value>public_key</value></ifl:property><ifl:property><key>username</key><value>filesuser</value></ifl:property>"
            + "</bpmn2:extensionElements></bpmn2:messageFlow></bpmn2:collaboration><bpmn2:process id=\"Process_1\"><bpmn2:startEvent id=\"StartEvent_1\"/>"
            + "<bpmn2:endEvent id=\"EndEvent_1\"/></bpmn2:process></bpmn2:definitions>";
    }

    private static byte[] iFlowZip(String id, String urlPath) throws Exception {
        return CpiTenantContent.iFlow(id, "src/main/resources/parameters.prop", "",
            "src/main/resources/scenarioflows/integrationflow/" + id + ".iflw", iFlowModel(id, urlPath));
    }

    /**
     * The iFlow model in the tenant now.
     */
    private static String tenantIFlowModel(String id) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
            CpiTenantContent.bytes("/api/v1/IntegrationDesigntimeArtifacts(Id='" + id + "',Version='active')/$value")))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().endsWith(".iflw")) {
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static String blob(String type, byte[] payload) {
        String id = UUID.randomUUID().toString();
        created("blob_store_entry", id);
        RunningProgram.jdbc().update("INSERT INTO blob_store_entry (id, entry_type, compressed, payload_size, creation_date, organization_id, additional_data, "
            + "payload, truncated, stringified_payload_size) VALUES (?, ?, FALSE, ?, now(), ?, '{}', ?, FALSE, 0)", id, type, payload.length, ORG, payload);
        return id;
    }

    /**
     * The tracked iFlow of a system, as its synchronization stores it: model, archive and (empty) configuration.
     */
    private static String trackedIFlow(Agent agent, String id, String externalId, String urlPath) throws Exception {
        String trackedObjectId = UUID.randomUUID().toString();
        String configurationId = UUID.randomUUID().toString();
        createdRows.add(new String[]{"tracked_object_to_tracked_object_link", "parent_id", trackedObjectId});
        created("tracked_object", trackedObjectId);
        created("tracked_object", configurationId);
        String insert = "INSERT INTO tracked_object (id, organization_id, agent_id, group_id, name, swc_name, object_type, creation_date, last_change_date, deleted, "
            + "external_id, payload_id, additional_data) VALUES (?, ?, ?, ?, ?, ?, ?, now(), now(), FALSE, ?, ?, ?)";
        RunningProgram.jdbc().update(insert, trackedObjectId, ORG, agent.getId(), UUID.randomUUID().toString(), id, "Pkg" + RUN, "CPI_IFLOW", externalId,
            blob("TRACKED_OBJECT_PAYLOAD", iFlowModel(id, urlPath).getBytes(StandardCharsets.UTF_8)),
            "{\"cpiArtifactArchiveId\":\"" + blob("CPI_IFLOW_ARCHIVE", iFlowZip(id, urlPath)) + "\"}");
        RunningProgram.jdbc().update(insert, configurationId, ORG, agent.getId(), UUID.randomUUID().toString(), id, "Pkg" + RUN, "CPI_IFLOW_CONFIGURATION", null,
            blob("TRACKED_OBJECT_PAYLOAD", "[]".getBytes(StandardCharsets.UTF_8)), null);
        RunningProgram.jdbc().update("INSERT INTO tracked_object_to_tracked_object_link (parent_id, child_id, organization_id, creation_date) VALUES (?, ?, ?, now())",
            trackedObjectId, configurationId, ORG);
        return trackedObjectId;
    }

    private static StartTransportsResult createTransport(String trackedObjectId) throws Exception {
        CreateTransportRequest request = new CreateTransportRequest();
        request.setLandscapeId(landscapeId);
        request.setTrackedObjectIds(List.of(trackedObjectId));
        return startTransports(request);
    }

    private static StartTransportsResult startTransports(CreateTransportRequest request) throws Exception {
        CreateTransportsProcessApi api = RunningProgram.bean(CreateTransportsProcessApi.class);
        String requestId = api.createTransports(List.of(request), ORG, "Administrator", "admin@irt.local");
        long deadline = System.currentTimeMillis() + 30_000;
        StartTransportsResult result = api.getProcessResult(requestId, ORG);
        while (result.getStage() == StartTransportsResult.Stage.START_TRANSPORT_IN_PROGRESS && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            result = api.getProcessResult(requestId, ORG);
        }
        return result;
    }
}
