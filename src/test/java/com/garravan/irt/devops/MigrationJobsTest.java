package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.client.CommunicationPartnerPartnerClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.agreement.AgreementCreationRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.irt.CpiTenantContent;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.changetracking.SynchronizationBehindLicenceCheck;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.B2BMigrationItemDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.devops.pitocpimigration.MigrationOverviewService;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationResult;
import com.garravan.irt.devops.pitocpimigration.exception.MigrationOverviewException;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationProcessApi;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.MigrationService;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.OperationMappingMigrationService;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessRouter;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ConversionArchiveData;
import com.garravan.irt.pro.ejbclient.ObjectAccessBeanClient;
import com.garravan.irt.service.agent.AgentFieldsEncryptor;
import com.garravan.irt.util.cipher.GarravanCipher;
import com.hazelcast.core.HazelcastInstance;
import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiObject;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.guid.GUID;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.ZipFile;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.pi.XiObjectStore;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * The PI to CPI migration through /api/migration: the migration configuration of the organization,
 * the channel mapping templates, the check started on its queue and followed by process id, the
 * refusal of a migration to an unknown agent, the check of an operation mapping with its archive and the
 * licence refusal of its migration, and the overview report's need of a configuration.
 */
class MigrationJobsTest {

    private static final String ORG = RunningProgram.SEEDED_ORGANIZATION_ID;
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    private static Agent pi;
    private static Agent cpi;
    private static Agent piSystem;
    private static boolean tpmSynchronized;
    private static String tradingPartnerId;
    private static String communicationPartnerId;
    private static String agreementId;
    private static List<Map<String, Object>> configurationBefore;
    private static JsonNode ordersCheck;
    private static boolean operationMappingMigrated;

    @BeforeAll
    static void agents() {
        pi = LandscapeJobsTest.insertAgent("MPI_" + RUN);
        pi.setPlatform(Platform.PRO);
        RunningProgram.bean(AgentDao.class).update(pi, false);
        cpi = LandscapeJobsTest.insertAgent("MCPI_" + RUN);
        configurationBefore = RunningProgram.jdbc().queryForList(
            "SELECT * FROM external_configuration_store_entry WHERE organization_id = ? AND entry_type = 'PI_TO_CPI_MIGRATION_CONFIG'", ORG);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        if (ordersCheck != null) {
            Files.deleteIfExists(Paths.get("pi-to-cpi-archives", ordersCheck.path("migrationPreview").path("inputDataArchiveName").asString()));
        }
        restoreConfiguration();
        RunningProgram.jdbc().update("DELETE FROM migration_template WHERE name LIKE ?", "%" + RUN);
        RunningProgram.bean(AgentDao.class).deleteByIdAndOrganizationId(pi.getId(), ORG, false);
        RunningProgram.bean(AgentDao.class).deleteByIdAndOrganizationId(cpi.getId(), ORG, false);
        if (tpmSynchronized || ordersCheck != null || operationMappingMigrated) {
            List<String> dataIds = RunningProgram.jdbc().queryForList("SELECT hcp_object_data_id FROM integration_object WHERE agent_id = ?", String.class, cpi.getId());
            RunningProgram.jdbc().update("DELETE FROM integration_object WHERE agent_id = ?", cpi.getId());
            dataIds.forEach(id -> RunningProgram.jdbc().update("DELETE FROM b2b_scenario_object_data WHERE cpi_integration_object_data_id = ?", id));
            dataIds.forEach(id -> RunningProgram.jdbc().update("DELETE FROM cpi_integration_object_data WHERE id = ?", id));
            RunningProgram.jdbc().update("DELETE FROM tracked_object_to_tracked_object_link WHERE parent_id IN (SELECT id FROM tracked_object WHERE agent_id = ?)", cpi.getId());
            RunningProgram.jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", cpi.getId());
            RunningProgram.jdbc().update("DELETE FROM b2b_migration_item WHERE cpi_agent_id = ?", cpi.getId());
        }
        if (piSystem != null) {
            RunningProgram.jdbc().update("DELETE FROM pro_integration_object_data WHERE integration_object_id IN (SELECT id FROM integration_object WHERE agent_id = ?)", piSystem.getId());
            RunningProgram.jdbc().update("DELETE FROM integration_object WHERE agent_id = ?", piSystem.getId());
            RunningProgram.jdbc().update("DELETE FROM tracked_object_to_tracked_object_link WHERE parent_id IN (SELECT id FROM tracked_object WHERE agent_id = ?)", piSystem.getId());
            RunningProgram.jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", piSystem.getId());
            RunningProgram.bean(AgentDao.class).deleteByIdAndOrganizationId(piSystem.getId(), ORG, false);
        }
    }

    /**
     * A PI/PO agent of the PI stand-in, synchronized from the step after the licence check with
     * its integration objects (once for the class).
     */
    private static synchronized Agent synchronizedPiSystem() throws Exception {
        if (piSystem == null) {
            if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
                System.setProperty(GarravanCipher.SECRET_PROPERTY, "migration-test-secret");
            }
            int port = RunningProgram.standIns().getPi().port();
            Agent agent = LandscapeJobsTest.insertAgent("MPIS_" + RUN);
            agent.setPlatform(Platform.PRO);
            agent.setHost("127.0.0.1");
            agent.setPort(port);
            agent.setProtocol(Protocol.http);
            agent.setUsername("PIUSER");
            agent.setPassword(GarravanCipher.create().encrypt("changeit"));
            agent.setAdditionalData("{\"jmsPort\":" + port + "}");
            RunningProgram.bean(AgentDao.class).update(agent, false);
            piSystem = agent;
            SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agent.getId()));
        }
        return piSystem;
    }

    private static String piObjectId(String table, String column, String name) throws Exception {
        return RunningProgram.jdbc().queryForObject("SELECT id FROM " + table + " WHERE agent_id = ? AND " + column + " = ? AND NOT deleted"
            + ("tracked_object".equals(table) ? " AND next_version_id IS NULL" : ""), String.class, synchronizedPiSystem().getId(), name);
    }

    @Test
    void piFunctionsOfASynchronizedFunctionLibrary() throws Exception {
        String functionLibraryId = piObjectId("tracked_object", "object_type", "FUNCTION_LIBRARY");
        JsonNode functions = data(RunningProgram.get("/api/migration/pi-functions/" + functionLibraryId));
        assertThat(functions.valueStream().map(function -> function.path("name").asString()).toList()).containsExactly("formatOrderId", "isUrgent");
        assertThat(functions.get(0).path("body").asString()).isEqualTo("return \"ORD-\" + orderId;");
        assertThat(functions.get(1).path("returnType").asString()).isEqualTo("boolean");
    }

    /**
     * The CPI agent pointed at the tenant stand-in, its TPM holding a trading partner, a
     * communication partner and the company with a system each and an agreement of the catalogue's
     * template, synchronized (Cloud TPM) from the step after the licence check with its integration
     * objects (once for the class).
     */
    private static synchronized Agent synchronizedTpmAgent() throws Exception {
        if (tpmSynchronized) {
            return cpi;
        }
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "migration-test-secret");
        }
        cpi.setPort(CpiTenantContent.port());
        cpi.setUsername(CpiTenantContent.USER);
        cpi.setPassword(GarravanCipher.create().encrypt(CpiTenantContent.PASSWORD));
        RunningProgram.bean(AgentDao.class).update(cpi, false);
        RequestContext context = RunningProgram.bean(RequestContextCreationService.class).createRequestContext(cpi);
        CreateBusinessEntityRequest partner = new CreateBusinessEntityRequest("TRADING_PARTNER");
        partner.setName("Partner " + RUN);
        tradingPartnerId = RunningProgram.bean(TradingPartnerClient.class).createPartnerProfile(context, partner).getId();
        RunningProgram.bean(TradingPartnerClient.class).createSystem(context, tradingPartnerId, CreateSystemRequest.builder().name("PARTNER_ERP_" + RUN).build());
        CreateBusinessEntityRequest communicationPartner = new CreateBusinessEntityRequest("COMMUNICATION_PARTNER");
        communicationPartner.setName("VAN " + RUN);
        communicationPartnerId = RunningProgram.bean(CommunicationPartnerPartnerClient.class).createPartnerProfile(context, communicationPartner).getId();
        RunningProgram.bean(CommunicationPartnerPartnerClient.class).createSystem(context, communicationPartnerId, CreateSystemRequest.builder().name("VAN_GATEWAY_" + RUN).build());
        RunningProgram.bean(CompanyProfileClient.class).createCompanySystem(context, "myCompany", CreateSystemRequest.builder().name("COMPANY_S4_" + RUN).build());
        AgreementCreationRequest agreement = new AgreementCreationRequest();
        agreement.setDisplayName("Orders " + RUN);
        agreement.setAgreementTemplateId("at-orders");
        agreement.setCompanyId("myCompany");
        agreement.setTradingPartnerId(tradingPartnerId);
        agreementId = RunningProgram.bean(AgreementClient.class).createAgreementAndGetId(context, agreement);
        SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(cpi.getId(), "{\"registryTypes\":[\"CLOUD_TPM\"]}"));
        tpmSynchronized = true;
        return cpi;
    }

    private static String tpmObjectColumn(String column, String name) throws Exception {
        return RunningProgram.jdbc().queryForObject("SELECT " + column + " FROM tracked_object WHERE agent_id = ? AND name = ? AND NOT deleted AND next_version_id IS NULL",
            String.class, synchronizedTpmAgent().getId(), name);
    }

    /**
     * The CPI agent of the class pointed at the tenant stand-in.
     */
    private static Agent tenantAgent() throws Exception {
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "migration-test-secret");
        }
        cpi.setPort(CpiTenantContent.port());
        cpi.setUsername(CpiTenantContent.USER);
        cpi.setPassword(GarravanCipher.create().encrypt(CpiTenantContent.PASSWORD));
        RunningProgram.bean(AgentDao.class).update(cpi, false);
        return cpi;
    }

    private static final String ORDERS_ICO = "|BS_SHOP|SI_Order_Out|urn:acme:orders||";

    /**
     * The finished migration check of the synchronized ICO to the package Migrated of the tenant (once for the class).
     */
    private static synchronized JsonNode checkOfOrdersIco() throws Exception {
        if (ordersCheck == null) {
            CpiTenantContent.createPackage("Migrated");
            ordersCheck = awaitFinished(data(RunningProgram.post("/api/migration/check",
                "{\"piIntegrationObjectId\":\"" + piObjectId("integration_object", "title", ORDERS_ICO) + "\",\"cpiAgentId\":\"" + tenantAgent().getId()
                    + "\",\"iflowTechnicalNamePrefix\":\"Z_\",\"iflowDisplayedNamePrefix\":\"Z \",\"packageName\":\"Migrated\",\"inboundIflowMigrationDataList\":"
                    + "[{\"iflowTechnicalName\":\"Z_Orders_" + RUN + "\",\"iflowDisplayedName\":\"Z Orders " + RUN + "\"}]}")).asString());
        }
        return ordersCheck;
    }

    @Test
    void checkOfASynchronizedIcoGivesItsCheckArchive() throws Exception {
        JsonNode check = checkOfOrdersIco();
        assertThat(check.path("errorMessage").isMissingNode() || check.path("errorMessage").isNull()).as(check.toString()).isTrue();
        try (ZipFile archive = new ZipFile(Paths.get("pi-to-cpi-archives", check.path("migrationPreview").path("inputDataArchiveName").asString()).toFile())) {
            // the request, and the sender and both receiver channels of the ICO's configuration
            assertThat(archive.getFileHeaders().stream().map(header -> header.getFileName()).toList()).contains("migration-check-request.json",
                "conversion/conversion-input-metadata.json", "conversion/channels/_BS_SHOP_CC_SOAP_Sender.xml",
                "conversion/channels/_BS_ERP_CC_IDoc_Receiver.xml", "conversion/channels/_BS_WMS_CC_SOAP_Receiver.xml");
            assertThat(new String(archive.getInputStream(archive.getFileHeader("conversion/conversion-input-metadata.json")).readAllBytes(), StandardCharsets.UTF_8))
                .contains("\"technicalName\" : \"Z_Orders_" + RUN + "\"", "\"interfaceName\" : \"SI_Order_Out\"");
        }
    }

    @Test
    void migrationFromTheCheckArchiveCreatesTheIFlowInThePackage() throws Exception {
        // the iFlow of the check's preview, migrated as the user took it
        JsonNode preview = checkOfOrdersIco().path("migrationPreview");
        String archiveName = preview.path("inputDataArchiveName").asString();
        JsonNode iflow = preview.path("inboundIflowPreviewDataList").get(0);
        String processId = data(RunningProgram.post("/api/migration", "{\"cpiAgentId\":\"" + tenantAgent().getId() + "\",\"packageName\":\"Migrated\",\"archiveName\":\""
            + archiveName + "\",\"migrationOptions\":" + preview.path("migrationOptions") + ",\"iflowDataList\":[{\"archiveName\":\"" + archiveName
            + "\",\"calculatedXml\":" + iflow.path("bpmnXml") + ",\"iflowMigrationData\":" + iflow.path("iflowMigrationData") + "}]}")).asString();
        assertThat(awaitFinished(processId).path("errorMessage").asString()).containsIgnoringCase("licen");

        // from the step after the licence check: the iFlow built from the extracted archive, then the migration route after its check
        MigrationProcessContext context = RunningProgram.bean(MigrationProcessManager.class).getMigrationProcessContext(processId);
        String folder = Paths.get("pi-to-cpi-archives", archiveName).toString().replace(".zip", "");
        List<MigrationResult.IFlowMigrationResult> iflows;
        try (ZipFile zip = new ZipFile(folder + ".zip")) {
            zip.extractAll(folder);
            iflows = RunningProgram.bean(MigrationService.class).buildIFlowOfExtractedArchive(context,
                ConversionArchiveData.parseFolder(folder, RunningProgram.context().getBean("jsonObjectMapperWithIndentOutput", ObjectMapper.class)), folder, zip);
        } finally {
            FileUtils.deleteDirectory(Paths.get(folder).toFile());
        }
        List<String> progressLogs = synchronizeAfterLicenceCheck(processId, RunningProgram.bean(ProducerTemplate.class).requestBodyAndHeaders(
            MigrationProcessRouter.MIGRATION_AFTER_LICENCE_CHECK_ROUTE, iflows,
            Map.of("processId", processId, "organizationId", ORG, "batchMode", false, "deployIFlow", false), CttSynchronizationResult.class));
        assertThat(progressLogs).contains("IFlow and related objects are synchronized in the Garravan Tool");
        // the iFlow in the package on the tenant, and synchronized as the target agent's object
        String packageId = CpiTenantContent.createPackage("Migrated");
        assertThat(CpiTenantContent.json("/itspaces/odata/1.0/workspace.svc/ContentEntities.ContentPackages('" + packageId + "')/Artifacts").toString())
            .contains("Z_Orders_" + RUN);
        assertThat(RunningProgram.jdbc().queryForObject("SELECT count(*) FROM tracked_object WHERE agent_id = ? AND object_type = 'CPI_IFLOW' AND name = ? AND NOT deleted",
            Integer.class, cpi.getId(), "Z_Orders_" + RUN)).isEqualTo(1);
    }

    /**
     * The synchronization of the migrated objects that the migration route started on the CPI agent and the licence
     * check refused, whose failure finishes the migration, run from the step after its check; the progress logs that
     * the post-processing of its finished event adds.
     */
    private static List<String> synchronizeAfterLicenceCheck(String processId, CttSynchronizationResult started) throws Exception {
        CttSynchronizationResult refused = SynchronizationBehindLicenceCheck.refused(started.getSynchronizationResultId());
        List<String> refusedLogs = progressLogsOnceFinished(processId, 2);
        assertThat(refusedLogs.get(refusedLogs.size() - 2)).as(refusedLogs.toString())
            .isEqualTo("[ERROR] Synchronization " + refused.getSynchronizationResultId() + " failed");
        SynchronizationBehindLicenceCheck.runAfterLicenceCheck(refused);
        List<String> logs = progressLogsOnceFinished(processId, 3);
        return logs.subList(refusedLogs.size(), logs.size());
    }

    /**
     * The progress logs of the process once it finished the given number of times (the migration, then each
     * post-processing).
     */
    private static List<String> progressLogsOnceFinished(String processId, long finishes) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            List<String> logs = data(RunningProgram.get("/api/migration/result/" + processId)).path("progressLogs").valueStream().map(JsonNode::asString).toList();
            if (logs.stream().filter(line -> line.endsWith(" is finished")).count() >= finishes || System.currentTimeMillis() > deadline) {
                assertThat(logs.stream().filter(line -> line.endsWith(" is finished")).count()).as(logs.toString()).isGreaterThanOrEqualTo(finishes);
                return logs;
            }
            Thread.sleep(200);
        }
    }

    @Test
    void operationMappingMigrationInA2AModeAddsItsMappingToTheSynchronizedIFlow() throws Exception {
        // the synchronized operation mapping of the PI system, linked by the synchronization with its message mapping
        String operationMapping = piObjectId("tracked_object", "object_type", "OPERATION_MAPPING");
        // an iFlow on the tenant, synchronized as the CPI agent's object
        String iflowName = "Z_Target_" + RUN;
        operationMappingMigrated = true;
        CpiTenantContent.createPackage("OmTarget_" + RUN);
        CpiTenantContent.uploadIFlow("OmTarget_" + RUN, iflowName, CpiTenantContent.iFlow(iflowName, "src/main/resources/scenarioflows/integrationflow/" + iflowName
            + ".iflw", "<bpmn2:definitions xmlns:bpmn2=\"bpmn\"><bpmn2:startEvent id=\"StartEvent_1\"/><bpmn2:endEvent id=\"EndEvent_1\"/></bpmn2:definitions>"));
        SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(tenantAgent().getId(), "{\"registryTypes\":[\"CLOUD_INTEGRATION\"]}"));
        String iflow = RunningProgram.jdbc().queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND object_type = 'CPI_IFLOW' AND name = ? AND NOT deleted "
            + "AND next_version_id IS NULL", String.class, cpi.getId(), iflowName);

        JsonNode check = awaitFinished(data(RunningProgram.post("/api/migration/operation-mapping/check",
            "{\"operationMappingId\":\"" + operationMapping + "\",\"cpiAgentId\":\"" + cpi.getId() + "\",\"cpiResources\":[{\"key\":"
                + "{\"name\":\"MM_Order_to_WMS.mmap\",\"objectType\":\"MAPPING\"},\"mode\":\"REUSE_SHARED_ARTIFACT\"}]}")).asString());
        String archiveName = check.path("migrationPreview").path("inputDataArchiveName").asString();
        try (ZipFile archive = new ZipFile(Paths.get("pi-to-cpi-archives", archiveName).toFile())) {
            assertThat(archive.getFileHeader("operation-mapping-migration-check-request.json")).isNotNull();
            assertThat(new String(archive.getInputStream(archive.getFileHeader("operation-mapping/operation-mapping-entity.json")).readAllBytes(),
                StandardCharsets.UTF_8)).contains("MM_Order_to_WMS");
        }
        String processId = data(RunningProgram.post("/api/migration/operation-mapping/migrate", "{\"cpiAgentId\":\"" + cpi.getId() + "\",\"archiveName\":\""
            + archiveName + "\",\"iflowTrackedObjectId\":\"" + iflow + "\"}")).asString();
        assertThat(awaitFinished(processId).path("errorMessage").asString()).containsIgnoringCase("licen");

        // from the step after the licence check: the mapping added to the iFlow of the read check archive, then the route after its check
        OperationMappingMigrationProcessContext context = RunningProgram.bean(MigrationProcessManager.class).getOperationMappingMigrationProcessContext(processId);
        String folder = Paths.get("pi-to-cpi-archives", archiveName).toString().replace(".zip", "");
        try (ZipFile zip = new ZipFile(folder + ".zip")) {
            zip.extractAll(folder);
            RunningProgram.bean(OperationMappingMigrationService.class).addMappingProgramsToIFlow(context,
                ConversionArchiveData.parseFolder(folder, RunningProgram.context().getBean("jsonObjectMapperWithIndentOutput", ObjectMapper.class)));
        } finally {
            FileUtils.deleteDirectory(Paths.get(folder).toFile());
        }
        List<String> progressLogs = synchronizeAfterLicenceCheck(processId, RunningProgram.bean(ProducerTemplate.class).requestBodyAndHeaders(
            MigrationProcessRouter.OPERATION_MAPPING_MIGRATION_AFTER_LICENCE_CHECK_ROUTE, context,
            Map.of("processId", processId, "organizationId", ORG, "batchMode", false, "b2bMode", false), CttSynchronizationResult.class));
        assertThat(progressLogs).contains("IFlow and related objects are synchronized in the Garravan Tool");
        // the message mapping in the iFlow on the tenant
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                CpiTenantContent.bytes("/api/v1/IntegrationDesigntimeArtifacts(Id='" + iflowName + "',Version='active')/$value")))) {
            List<String> entries = new ArrayList<>();
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
            assertThat(entries).contains("src/main/resources/mapping/MM_Order_to_WMS.mmap");
        }
        // the mapping, not kept as local object, became a shared mapping of the IRT registry linked to the iFlow's resource
        String resource = RunningProgram.jdbc().queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND object_type = 'MAPPING' AND name = ? AND NOT deleted "
            + "AND next_version_id IS NULL", String.class, cpi.getId(), iflowName + "|mapping/MM_Order_to_WMS.mmap");
        assertThat(RunningProgram.jdbc().queryForList("SELECT s.registry_type FROM tracked_object s JOIN tracked_object_to_tracked_object_link l ON l.parent_id = s.id "
            + "WHERE l.child_id = ? AND s.object_type = 'SHARED_MAPPING' AND s.name = 'MM_Order_to_WMS.mmap'", String.class, resource)).containsExactly("IRT_REGISTRY");
        assertThat(RunningProgram.bean(HazelcastInstance.class).<String, CreateOrAddSharedResourceToIFlowResult>getMap("createOrAddSharedResourceToIFlowResultMap")
            .values().stream().filter(result -> resource.equals(result.getInitialRequest().getResourceId())).map(CreateOrAddSharedResourceToIFlowResult::getStage).toList())
            .containsExactly(CreateOrAddSharedResourceToIFlowResult.Stage.SHARED_RESOURCE_IS_CREATED_SUCCESSFULLY);
        Files.deleteIfExists(Paths.get(folder + ".zip"));

        // the check of an object that is no operation mapping ends with its error
        String messageMapping = piObjectId("tracked_object", "object_type", "MESSAGE_MAPPING");
        JsonNode unknown = awaitFinished(data(RunningProgram.post("/api/migration/operation-mapping/check",
            "{\"operationMappingId\":\"" + messageMapping + "\",\"cpiAgentId\":\"" + cpi.getId() + "\"}")).asString());
        assertThat(unknown.path("errorMessage").asString()).isEqualTo("Can't find operation mapping by id '" + messageMapping + "'");
    }

    @Test
    void operationMappingMigrationInB2BModeCreatesThenUpdatesItsAgreement() throws Exception {
        String operationMapping = piObjectId("tracked_object", "object_type", "OPERATION_MAPPING");
        Agent agent = synchronizedTpmAgent();
        // the B2B main iFlow on the tenant
        String iflowName = "Z_Main_" + RUN;
        String agreementName = "Migrated orders " + RUN;
        operationMappingMigrated = true;
        CpiTenantContent.createPackage("OmMain_" + RUN);
        CpiTenantContent.uploadIFlow("OmMain_" + RUN, iflowName, CpiTenantContent.iFlow(iflowName, "src/main/resources/scenarioflows/integrationflow/" + iflowName
            + ".iflw", "<bpmn2:definitions xmlns:bpmn2=\"bpmn\"><bpmn2:startEvent id=\"StartEvent_1\"/><bpmn2:endEvent id=\"EndEvent_1\"/></bpmn2:definitions>"));
        // an agreement of the catalogue's template between the company and the trading partner, on the template's scenario
        JsonNode check = awaitFinished(data(RunningProgram.post("/api/migration/operation-mapping/check", "{\"operationMappingId\":\"" + operationMapping
            + "\",\"cpiAgentId\":\"" + agent.getId() + "\",\"b2bMode\":true,\"b2bMigrationRequestData\":{\"createAgreementRequest\":{"
            + "\"selectedAgreementTemplateId\":\"" + tpmObjectColumn("id", "at-orders") + "\",\"selectedCompanyOrSubsidiaryGroupId\":\""
            + tpmObjectColumn("group_id", "myCompany") + "\",\"selectedPartnerProfileGroupId\":\"" + tpmObjectColumn("group_id", tradingPartnerId)
            + "\",\"selectedB2BScenario\":{\"objectId\":\"bt-orders\",\"name\":\"Orders inbound\",\"direction\":\"INBOUND\"}}}}")).asString());
        String archiveName = check.path("migrationPreview").path("inputDataArchiveName").asString();
        String folder = Paths.get("pi-to-cpi-archives", archiveName).toString().replace(".zip", "");
        long modifiedBefore = 0;
        // the same migration twice: the agreement is created, then updated
        for (String outcome : List.of("created", "updated")) {
            String processId = data(RunningProgram.post("/api/migration/operation-mapping/migrate", "{\"cpiAgentId\":\"" + agent.getId() + "\",\"archiveName\":\""
                + archiveName + "\",\"b2bMode\":true,\"agreementName\":\"" + agreementName + "\",\"b2bScenarioName\":\"Orders migrated " + RUN
                + "\",\"iflowName\":\"" + iflowName + "\",\"packageTechnicalName\":\"OmMain_" + RUN + "\",\"iflowProcessDirectUrl\":\"/orders/main\"}")).asString();
            assertThat(awaitFinished(processId).path("errorMessage").asString()).containsIgnoringCase("licen");

            // from the step after the licence check: the mapping added to the main iFlow, then the route after its check
            OperationMappingMigrationProcessContext context = RunningProgram.bean(MigrationProcessManager.class).getOperationMappingMigrationProcessContext(processId);
            try (ZipFile zip = new ZipFile(folder + ".zip")) {
                zip.extractAll(folder);
                RunningProgram.bean(OperationMappingMigrationService.class).addMappingProgramsToIFlow(context,
                    ConversionArchiveData.parseFolder(folder, RunningProgram.context().getBean("jsonObjectMapperWithIndentOutput", ObjectMapper.class)));
            } finally {
                FileUtils.deleteDirectory(Paths.get(folder).toFile());
            }
            assertThat(synchronizeAfterLicenceCheck(processId, RunningProgram.bean(ProducerTemplate.class).requestBodyAndHeaders(
                MigrationProcessRouter.OPERATION_MAPPING_MIGRATION_AFTER_LICENCE_CHECK_ROUTE, context,
                Map.of("processId", processId, "organizationId", ORG, "batchMode", false, "b2bMode", true), CttSynchronizationResult.class)))
                .contains("Objects are synchronized in the Garravan tool");
            assertThat(data(RunningProgram.get("/api/migration/result/" + processId)).path("progressLogs").valueStream().map(JsonNode::asString).toList())
                .contains("Agreement '" + agreementName + "' is " + outcome, "B2B Scenario 'Orders migrated " + RUN + "' is created");
            // one version of the agreement on the TPM, changed by this run, and its B2B scenario named as asked
            List<JsonNode> versions = CpiTenantContent.json("/api/1.0/agreements?versions=all").valueStream()
                .filter(version -> agreementName.equals(version.path("displayedName").asString())).toList();
            assertThat(versions).hasSize(1);
            assertThat(versions.get(0).path("administrativeData").path("modifiedAt").asLong()).isGreaterThan(modifiedBefore);
            modifiedBefore = versions.get(0).path("administrativeData").path("modifiedAt").asLong();
            assertThat(CpiTenantContent.json("/api/1.0/agreements/" + versions.get(0).path("versionGroupId").asString() + "/b2bscenarios")
                .path("displayedName").asString()).isEqualTo("Orders migrated " + RUN);
        }
        // the main iFlow holds the mapping
        assertThat(new String(CpiTenantContent.bytes("/api/v1/IntegrationDesigntimeArtifacts(Id='" + iflowName + "',Version='active')/$value"),
            StandardCharsets.ISO_8859_1)).contains("src/main/resources/mapping/MM_Order_to_WMS.mmap");
        Files.deleteIfExists(Paths.get(folder + ".zip"));
        // the agent's Cloud TPM synchronization after the update, from the step after its check, ends with no failed type
        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(SynchronizationBehindLicenceCheck.runAfterLicenceCheck(
            SynchronizationBehindLicenceCheck.start(agent.getId(), "{\"registryTypes\":[\"CLOUD_TPM\"]}")));

        // the check archive of the A2A mode is refused in B2B mode
        String a2aArchive = awaitFinished(data(RunningProgram.post("/api/migration/operation-mapping/check",
            "{\"operationMappingId\":\"" + operationMapping + "\",\"cpiAgentId\":\"" + agent.getId() + "\"}")).asString())
            .path("migrationPreview").path("inputDataArchiveName").asString();
        try {
            assertThat(awaitFinished(data(RunningProgram.post("/api/migration/operation-mapping/migrate", "{\"cpiAgentId\":\"" + agent.getId()
                + "\",\"archiveName\":\"" + a2aArchive + "\",\"b2bMode\":true,\"agreementName\":\"" + agreementName + "\"}")).asString())
                .path("errorMessage").asString()).isEqualTo("Archive '" + a2aArchive + "' is not the check archive of an operation mapping in this mode");
        } finally {
            Files.deleteIfExists(Paths.get("pi-to-cpi-archives", a2aArchive));
        }
    }

    @Test
    void aNewVersionOfAMessageMappingTakesOverTheLinkOfItsOperationMapping() throws Exception {
        String operationMapping = piObjectId("tracked_object", "object_type", "OPERATION_MAPPING");
        String olderVersion = piObjectId("tracked_object", "object_type", "MESSAGE_MAPPING");
        // the message mapping changed on the PI system: opened for edit and saved in a change list through the object
        // access EJB as the program logs on to it, and the change list activated
        Agent user = RunningProgram.bean(AgentSearchService.class).getById(piSystem.getId());
        AgentFieldsEncryptor.decryptPasswords(user);
        ObjectAccessBeanClient objectAccess = RunningProgram.bean(ObjectAccessBeanClient.class);
        XiKey key = objectAccess.getXiKey(RunningProgram.jdbc().queryForObject("SELECT external_id FROM tracked_object WHERE id = ?", String.class, olderVersion),
            TrackedObjectType.MESSAGE_MAPPING, user);
        XiObject opened = objectAccess.edit(new XiReference(key, null), RegistryType.REPOSITORY, user).xiObject();
        GUID changeList = GUID.parseHexGUID(UUID.randomUUID().toString().replace("-", ""));
        objectAccess.update(opened.withContent(opened.content().replace("<target name=\"MT_Order\"/>", "<target name=\"MT_Order_WMS\"/>")),
            changeList, RegistryType.REPOSITORY, user);
        XiObjectStore repository = RunningProgram.standIns().getPi().system().repository();
        repository.activate(key, repository.inEdit(key).content(), changeList);
        try {
            SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(piSystem.getId(),
                "{\"registryTypes\":[\"REPOSITORY\"],\"objectTypes\":[\"MESSAGE_MAPPING\"]}"));
            String newVersion = piObjectId("tracked_object", "object_type", "MESSAGE_MAPPING");
            assertThat(newVersion).isNotEqualTo(olderVersion);
            String payloadId = RunningProgram.jdbc().queryForObject("SELECT payload_id FROM tracked_object WHERE id = ?", String.class, newVersion);
            assertThat(new String(RunningProgram.bean(BlobStoreEntryDao.class).getById(payloadId, false).getDecompressedPayload(), StandardCharsets.UTF_8))
                .contains("<target name=\"MT_Order_WMS\"/>");
            assertThat(RunningProgram.jdbc().queryForList("SELECT child_id FROM tracked_object_to_tracked_object_link WHERE parent_id = ?", String.class, operationMapping))
                .containsExactly(newVersion);
        } finally {
            // the content the other classes read is active again
            repository.put(key, opened.content());
        }
    }

    @Test
    void receiverAndInterfaceDeterminationXsltOfTheIcoWithReceivers() throws Exception {
        String ico = piObjectId("integration_object", "title", ORDERS_ICO);
        String interfaces = "[{\"name\":\"SI_Order_In\",\"iflowMigrationData\":{\"url\":\"/orders/wms\"}}]";
        JsonNode receivers = data(RunningProgram.post("/api/migration/receiver-determination-xslt", "{\"piIntegrationObjectId\":\"" + ico
            + "\",\"targetAgentId\":\"" + tenantAgent().getId() + "\",\"partnerId\":\"P_" + RUN + "\",\"xsltMode\":\"SINGLE_XSLT\",\"receiverSettingsList\":["
            + "{\"name\":\"BS_ERP\",\"serviceName\":\"ERP\",\"excluded\":true},{\"name\":\"BS_WMS\",\"serviceName\":\"WMS\",\"interfaceSettingsList\":" + interfaces + "}]}"));
        // one receiver block of the ICO's receivers, the excluded one left out, with its interface's iFlow address
        assertThat(lines(receivers)).containsSubsequence("<Receiver>", "<Service>WMS</Service>", "<Interfaces>", "<Index>1</Index>",
            "<Service>/orders/wms</Service>").doesNotContain("<Service>ERP</Service>");
        JsonNode interfaceDetermination = data(RunningProgram.post("/api/migration/interface-determination-xslt", "{\"piIntegrationObjectId\":\"" + ico
            + "\",\"targetAgentId\":\"" + cpi.getId() + "\",\"partnerId\":\"P_" + RUN + "\",\"serviceName\":\"WMS\",\"interfaceSettingsList\":" + interfaces + "}"));
        assertThat(lines(interfaceDetermination)).containsSubsequence("<ns0:Interfaces xmlns:ns0=\"http://sap.com/xi/XI/System\">", "<Interface>",
            "<Index>1</Index>", "<Service>/orders/wms</Service>");
    }

    /**
     * The lines of the new version of a diff report, without their indent.
     */
    private static List<String> lines(JsonNode diffReport) {
        return diffReport.path("newVersion").valueStream().map(line -> line.path("sourceLine").asString().trim()).toList();
    }

    @Test
    void piAndCpiIntegrationObjectsAreLinkedAndUnlinked() throws Exception {
        String ico = piObjectId("integration_object", "title", "|BS_SHOP|SI_Order_Out|urn:acme:orders||");
        String scenario = RunningProgram.jdbc().queryForObject("SELECT id FROM integration_object WHERE agent_id = ? AND title = ? AND NOT deleted",
            String.class, synchronizedTpmAgent().getId(), agreementId + "|bt-orders");
        String sources = "SELECT d.additional_data FROM cpi_integration_object_data d JOIN integration_object o ON o.hcp_object_data_id = d.id WHERE o.id = ?";

        HttpResponse<String> linked = RunningProgram.post("/api/migration/link-pi-and-cpi-objects",
            "{\"piIntegrationObjectId\":\"" + ico + "\",\"cpiIntegrationObjectIds\":[\"" + scenario + "\"]}");
        assertThat(LandscapeJobsTest.JSON.readTree(linked.body()).path("message").asString())
            .isEqualTo("CPI Integration objects were successfully linked with selected PI Integration objects");
        assertThat(RunningProgram.jdbc().queryForObject(sources, String.class, scenario)).contains(ico);

        String unlink = "[{\"piIntegrationObjectId\":\"" + ico + "\",\"cpiIFlowId\":\"" + scenario + "\"}]";
        assertThat(LandscapeJobsTest.JSON.readTree(RunningProgram.delete("/api/migration/delete-links-between-pi-and-cpi-objects", unlink).body())
            .path("message").asString()).isEqualTo("1 migration record(s) were successfully deleted");
        assertThat(RunningProgram.jdbc().queryForObject(sources, String.class, scenario)).doesNotContain(ico);
        // a link that is gone is not counted again
        assertThat(LandscapeJobsTest.JSON.readTree(RunningProgram.delete("/api/migration/delete-links-between-pi-and-cpi-objects", unlink).body())
            .path("message").asString()).isEqualTo("0 migration record(s) were successfully deleted");
        // an iFlow that is no longer there has no links to delete
        String removedIFlow = "[{\"piIntegrationObjectId\":\"" + ico + "\",\"cpiIFlowId\":\"" + UUID.randomUUID() + "\"}]";
        assertThat(LandscapeJobsTest.JSON.readTree(RunningProgram.delete("/api/migration/delete-links-between-pi-and-cpi-objects", removedIFlow).body())
            .path("message").asString()).isEqualTo("0 migration record(s) were successfully deleted");
        // a link needs CPI integration objects
        RunningProgram.assertRefused(RunningProgram.post("/api/migration/link-pi-and-cpi-objects",
            "{\"piIntegrationObjectId\":\"" + ico + "\",\"cpiIntegrationObjectIds\":[]}"), "cpiIntegrationObjectIds should not be empty");
    }

    @Test
    void b2bMigrationLookUpsOnSynchronizedTpmObjects() throws Exception {
        JsonNode company = data(RunningProgram.get("/api/migration/b2b-migration-data/company-systems/" + tpmObjectColumn("id", "at-orders")));
        assertThat(company.toString()).contains("COMPANY_S4_" + RUN);
        JsonNode partner = data(RunningProgram.get("/api/migration/b2b-migration-data/partner-profile-systems/" + tpmObjectColumn("group_id", tradingPartnerId)));
        assertThat(partner.path("systems").valueStream().map(system -> system.path("name").asString()).toList()).containsExactly("PARTNER_ERP_" + RUN);
        JsonNode communicationPartner = data(RunningProgram.get("/api/migration/b2b-migration-data/communication-partner-systems/"
            + tpmObjectColumn("group_id", communicationPartnerId)));
        assertThat(communicationPartner.path("systems").valueStream().map(system -> system.path("name").asString()).toList()).containsExactly("VAN_GATEWAY_" + RUN);

        // the migration items of an operation mapping for the CPI agent, and one by its id
        TrackedObject operationMapping = trackedObject("OM_B2B_" + RUN + "|urn:orders|3f2d8e40a1b611e99d4b00001c5a2b7e", TrackedObjectType.OPERATION_MAPPING);
        B2BMigrationItem item = new B2BMigrationItem();
        item.setOrganizationId(ORG);
        item.setOperationMappingGroupId(operationMapping.getGroupId());
        item.setCpiAgentId(cpi.getId());
        item.setAgreementGroupId(tpmObjectColumn("group_id", agreementId));
        RunningProgram.bean(B2BMigrationItemDao.class).insert(item);
        try {
            JsonNode items = data(RunningProgram.get("/api/migration/b2b-migration-data/b2b-migration-items/" + operationMapping.getId() + "/" + cpi.getId()));
            assertThat(items.valueStream().map(found -> found.path("id").asString()).toList()).containsExactly(item.getId());
            JsonNode byId = data(RunningProgram.get("/api/migration/b2b-migration-data/b2b-migration-items/" + item.getId()));
            assertThat(byId.path("operationMapping").path("name").asString()).isEqualTo(operationMapping.getName());
            assertThat(byId.path("cpiAgent").path("id").asString()).isEqualTo(cpi.getId());
            String unknown = UUID.randomUUID().toString();
            RunningProgram.assertRefused(RunningProgram.get("/api/migration/b2b-migration-data/b2b-migration-items/" + unknown + "/" + cpi.getId()),
                "Can't find operation mapping by id '" + unknown + "'");
        } finally {
            RunningProgram.jdbc().update("DELETE FROM b2b_migration_item WHERE id = ?", item.getId());
            RunningProgram.jdbc().update("DELETE FROM tracked_object WHERE id = ?", operationMapping.getId());
        }
    }

    /**
     * The configuration of the organization as it was before this class.
     */
    private static void restoreConfiguration() {
        RunningProgram.jdbc().update(
            "DELETE FROM external_configuration_store_entry WHERE organization_id = ? AND entry_type = 'PI_TO_CPI_MIGRATION_CONFIG'", ORG);
        for (Map<String, Object> row : configurationBefore) {
            RunningProgram.jdbc().update(
                "INSERT INTO external_configuration_store_entry (" + String.join(", ", row.keySet()) + ") VALUES ("
                    + String.join(", ", row.keySet().stream().map(column -> "?").toList()) + ")",
                row.values().toArray());
        }
    }

    @Test
    void configurationIsValidatedStoredAndReadBack() throws Exception {
        HttpResponse<String> saved = RunningProgram.put("/api/migration/configuration",
            "{\"piAgentIds\":[\"" + pi.getId() + "\"],\"cpiDevelopmentAgentIds\":[\"" + cpi.getId() + "\"],\"enableB2bMigration\":true,"
                + "\"locationId\":\"loc-" + RUN + "\"}");
        assertThat(saved.statusCode()).as(saved.body()).isEqualTo(200);

        JsonNode configuration = data(RunningProgram.get("/api/migration/configuration"));
        assertThat(configuration.path("piAgents").valueStream().map(agent -> agent.path("id").asString()).toList()).containsExactly(pi.getId());
        assertThat(configuration.path("cpiDevelopmentAgents").valueStream().map(agent -> agent.path("id").asString()).toList())
            .containsExactly(cpi.getId());
        assertThat(configuration.path("enableB2bMigration").asBoolean()).isTrue();
        assertThat(configuration.path("locationId").asString()).isEqualTo("loc-" + RUN);

        // a CPI agent is no PI agent: nothing is stored
        HttpResponse<String> refused = RunningProgram.put("/api/migration/configuration",
            "{\"piAgentIds\":[\"" + cpi.getId() + "\"],\"cpiDevelopmentAgentIds\":[\"" + cpi.getId() + "\"],\"locationId\":\"other\"}");
        RunningProgram.assertRefused(refused, "Can't find PRO agent with id '" + cpi.getId() + "'");
        assertThat(data(RunningProgram.get("/api/migration/configuration")).path("locationId").asString()).isEqualTo("loc-" + RUN);
        restoreConfiguration();
    }

    @Test
    void channelMappingTemplateIsSavedListedAndDeleted() throws Exception {
        String name = "SOAP receiver " + RUN;
        HttpResponse<String> saved = RunningProgram.post("/api/migration/migration-templates",
            "{\"name\":\"" + name + "\",\"direction\":\"RECEIVER\",\"adapterType\":\"SOAP\",\"xsltPayload\":\"<xsl:stylesheet/>\"}");
        assertThat(saved.statusCode()).as(saved.body()).isEqualTo(200);

        JsonNode template = templateNamed(name);
        assertThat(template).isNotNull();
        assertThat(template.path("direction").asString()).isEqualTo("RECEIVER");
        assertThat(template.path("xsltPayload").asString()).isEqualTo("<xsl:stylesheet/>");

        // a template needs a name, a direction and an adapter type
        RunningProgram.assertRefused(RunningProgram.post("/api/migration/migration-templates", "{\"name\":\"no direction " + RUN + "\",\"adapterType\":\"SOAP\"}"), "Name, direction and adapter type of the migration template must be defined");

        assertThat(RunningProgram.delete("/api/migration/migration-templates/" + template.path("id").asString(), null).statusCode()).isEqualTo(200);
        assertThat(templateNamed(name)).isNull();
    }

    @Test
    void checkRunsOnItsQueueAndEndsWithTheErrorOfAMissingPiObject() throws Exception {
        String missingObjectId = UUID.randomUUID().toString();
        HttpResponse<String> started = RunningProgram.post("/api/migration/check",
            "{\"piIntegrationObjectId\":\"" + missingObjectId + "\",\"cpiAgentId\":\"" + cpi.getId() + "\",\"iflowTechnicalNamePrefix\":\"Z_\","
                + "\"iflowDisplayedNamePrefix\":\"Z \",\"packageName\":\"Migrated\",\"inboundIflowMigrationDataList\":"
                + "[{\"iflowTechnicalName\":\"Z_Orders\",\"iflowDisplayedName\":\"Z Orders\"}]}");
        assertThat(started.statusCode()).as(started.body()).isEqualTo(200);
        assertThat(LandscapeJobsTest.JSON.readTree(started.body()).path("canMigrate").asBoolean()).isTrue();
        String processId = LandscapeJobsTest.JSON.readTree(started.body()).path("data").asString();

        JsonNode process = awaitFinished(processId);
        assertThat(process.path("requestId").asString()).isEqualTo(processId);
        assertThat(process.path("errorMessage").asString()).isEqualTo("Can't find integration object by the given criteria");
        assertThat(process.path("stage").asString()).isEqualTo("COLLECT_DATA_AND_CONVERT_RESOURCES");

        // a check without package name is refused before any process starts
        RunningProgram.assertRefused(RunningProgram.post("/api/migration/check",
            "{\"piIntegrationObjectId\":\"" + missingObjectId + "\",\"cpiAgentId\":\"" + cpi.getId() + "\",\"iflowTechnicalNamePrefix\":\"Z_\","
                + "\"iflowDisplayedNamePrefix\":\"Z \",\"inboundIflowMigrationDataList\":"
                + "[{\"iflowTechnicalName\":\"Z_Orders\",\"iflowDisplayedName\":\"Z Orders\"}]}"), "MigrationCheckRequest is not valid: packageName must be defined");
    }

    @Test
    void migrationToAnUnknownCpiAgentIsRefusedBeforeItIsQueued() throws Exception {
        MigrationRequest request = LandscapeJobsTest.JSON.readValue(
            "{\"cpiAgentId\":\"" + UUID.randomUUID() + "\",\"packageName\":\"Migrated\",\"archiveName\":\"orders.zip\","
                + "\"iflowDataList\":[{\"archiveName\":\"orders.zip\",\"calculatedXml\":\"<iflow/>\","
                + "\"iflowMigrationData\":{\"iflowTechnicalName\":\"Z_Orders\",\"iflowDisplayedName\":\"Z Orders\"}}]}",
            MigrationRequest.class);
        request.setOrganizationId(ORG);
        assertThatThrownBy(() -> RunningProgram.bean(MigrationProcessApi.class).migratePreparedArchive(request))
            .hasMessageStartingWith("Can't find agent by id " + request.getCpiAgentId());

        HttpResponse<String> refused = RunningProgram.post("/api/migration", LandscapeJobsTest.JSON.writeValueAsString(request));
        RunningProgram.assertRefused(refused, "Can't find agent by id " + request.getCpiAgentId());
    }

    @Test
    void migrationOfAPreparedArchiveRunsOnItsQueueAndEndsWithTheErrorOfAMissingArchive() throws Exception {
        // the target package is looked up on the tenant before the migration is queued
        CpiTenantContent.createPackage("Migrated");
        boolean cipherSecretSet = System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv("IRT_CIPHER_SECRET") == null;
        if (cipherSecretSet) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "migration-test-secret");
        }
        try {
            cpi.setPort(CpiTenantContent.port());
            cpi.setUsername(CpiTenantContent.USER);
            cpi.setPassword(GarravanCipher.create().encrypt(CpiTenantContent.PASSWORD));
            RunningProgram.bean(AgentDao.class).update(cpi, false);
            HttpResponse<String> started = RunningProgram.post("/api/migration",
                "{\"cpiAgentId\":\"" + cpi.getId() + "\",\"packageName\":\"Migrated\",\"archiveName\":\"missing-" + RUN + ".zip\","
                    + "\"migrationOptions\":{\"profileType\":\"PIPELINE_ALL\"},"
                    + "\"iflowDataList\":[{\"archiveName\":\"missing-" + RUN + ".zip\",\"calculatedXml\":\"<iflow/>\","
                    + "\"iflowMigrationData\":{\"iflowTechnicalName\":\"Z_Orders\",\"iflowDisplayedName\":\"Z Orders\"}}]}");
            assertThat(started.statusCode()).as(started.body()).isEqualTo(200);

            JsonNode process = awaitFinished(LandscapeJobsTest.JSON.readTree(started.body()).path("data").asString());
            assertThat(process.path("stage").asString()).isEqualTo("CONVERT_FROM_PI_OBJECT");
            assertThat(process.path("errorMessage").asString()).contains("missing-" + RUN + ".zip");
        } finally {
            if (cipherSecretSet) {
                System.clearProperty(GarravanCipher.SECRET_PROPERTY);
            }
        }
    }

    private static TrackedObject trackedObject(String name, TrackedObjectType type) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORG);
        trackedObject.setAgentId(pi.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setName(name);
        trackedObject.setObjectType(type);
        trackedObject.setCreationDate(new Date());
        trackedObject.setLastChangeDate(new Date());
        RunningProgram.bean(TrackedObjectDao.class).insert(trackedObject, false);
        return trackedObject;
    }

    @Test
    void overviewAndReportNeedTheMigrationConfiguration() throws Exception {
        RunningProgram.jdbc().update(
            "DELETE FROM external_configuration_store_entry WHERE organization_id = ? AND entry_type = 'PI_TO_CPI_MIGRATION_CONFIG'", ORG);
        try {
            String baseUrl = "http://127.0.0.1:" + RunningProgram.context().getEnvironment().getProperty("local.server.port");
            HttpResponse<byte[]> report = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(baseUrl + "/api/migration/report?interval-type=MONTH"))
                    .header("Authorization", "Bearer " + RunningProgram.adminToken())
                    .header("Accept", "application/octet-stream")
                    .GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
            // a download answers no error body: the refusal's message is the one the service throws below
            assertThat(report.statusCode()).isEqualTo(500);
            assertThat(report.headers().firstValue("Content-Disposition")).isEmpty();
            assertThatThrownBy(() -> RunningProgram.bean(MigrationOverviewService.class).buildMigrationOverview(List.of(), ORG, false))
                .isInstanceOf(MigrationOverviewException.class).hasMessage("Please fill in the Migration configuration");
        } finally {
            restoreConfiguration();
        }
    }

    @Test
    void downloadOfAMissingArchiveAnswersNotFound() throws Exception {
        String baseUrl = "http://127.0.0.1:" + RunningProgram.context().getEnvironment().getProperty("local.server.port");
        HttpResponse<String> missing = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(baseUrl + "/api/migration/download-archive"))
                .header("Authorization", "Bearer " + RunningProgram.adminToken())
                .header("Content-Type", "text/plain")
                .header("Accept", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofString("missing-" + RUN + ".zip")).build(),
            HttpResponse.BodyHandlers.ofString());
        assertThat(missing.statusCode()).as(missing.body()).isEqualTo(404);
    }

    private static JsonNode awaitFinished(String processId) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            JsonNode process = data(RunningProgram.get("/api/migration/result/" + processId));
            if (process.path("finished").asBoolean() || System.currentTimeMillis() > deadline) {
                assertThat(process.path("finished").asBoolean()).as(process.toString()).isTrue();
                return process;
            }
            Thread.sleep(200);
        }
    }

    private static JsonNode templateNamed(String name) throws Exception {
        JsonNode templates = data(RunningProgram.get("/api/migration/migration-templates"));
        for (JsonNode template : templates.path("migrationTemplates")) {
            if (name.equals(template.path("name").asString())) {
                return template;
            }
        }
        return null;
    }

    private static JsonNode data(HttpResponse<String> response) throws Exception {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return LandscapeJobsTest.JSON.readTree(response.body()).path("data");
    }
}
