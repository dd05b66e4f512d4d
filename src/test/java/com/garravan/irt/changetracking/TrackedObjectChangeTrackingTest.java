package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.CpiTenantContent;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.changetracking.synchronization.process.steps.IntegrationObjectsSynchronizationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The change tracking jobs of /api/tracked-object on the running program: distribution
 * configurations of iFlows and the update of their targets, restoring of deleted artifacts,
 * renaming of iFlow resources, the error handling policies update of API proxies, resolving of
 * duplicate ESR objects and the version comparisons, against a Cloud Integration tenant played by
 * an HTTP server inside the test.
 */
class TrackedObjectChangeTrackingTest {

    private static final String ORGANIZATION_ID = RunningProgram.SEEDED_ORGANIZATION_ID;
    private static final JsonMapper JSON = JsonMapper.builder().build();

    private static final String PACKAGE = "CT_" + UUID.randomUUID().toString().substring(0, 8);

    /**
     * The registry ids of the iFlows uploaded to the tenant, by name.
     */
    private static final Map<String, String> EXTERNAL_IDS = new ConcurrentHashMap<>();

    private static Agent agent;
    private static String packageExternalId;

    @BeforeAll
    static void storeAgentAndPackage() throws Exception {
        // The key of stored agent secrets, which a deployment gives in IRT_CIPHER_SECRET (README);
        // every request context of an agent needs it.
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "change-tracking-test-secret");
        }

        agent = new Agent();
        agent.setOrganizationId(ORGANIZATION_ID);
        agent.setSystemId("CT_TEST_" + UUID.randomUUID().toString().substring(0, 8));
        agent.setPlatform(Platform.CPI);
        agent.setHost("127.0.0.1");
        agent.setPort(CpiTenantContent.port());
        agent.setProtocol(Protocol.http);
        agent.setUsername(CpiTenantContent.USER);
        agent.setPassword(GarravanCipher.create().encrypt(CpiTenantContent.PASSWORD));
        agent.setAdditionalData("{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"authenticationType\":\"BASIC\"}");
        RunningProgram.bean(AgentDao.class).insert(agent, false);
        packageExternalId = CpiTenantContent.createPackage(PACKAGE);
    }

    @AfterAll
    static void removeData() {
        RunningProgram.jdbc().update("DELETE FROM blob_store_entry WHERE id IN (SELECT payload_id FROM tracked_object WHERE agent_id = ?)", agent.getId());
        RunningProgram.jdbc().update("DELETE FROM tracked_object_to_tracked_object_link WHERE parent_id IN (SELECT id FROM tracked_object WHERE agent_id = ?)", agent.getId());
        RunningProgram.jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", agent.getId());
        RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", agent.getId());
    }

    @Test
    void distributionConfigurationIsCreatedChangedInVersionsDeletedAndRestored() throws Exception {
        TrackedObject sourceIFlow = storeIFlowOfTenant("Orders_" + UUID.randomUUID().toString().substring(0, 8));

        String configId = data(RunningProgram.post("/api/tracked-object/create-distribution-configuration",
            "{\"sourceIFlowTrackedObjectId\":\"" + sourceIFlow.getId() + "\",\"deployUploadedObjects\":true}")).asString();
        JsonNode config = data(RunningProgram.get("/api/tracked-object/distribution-configuration/" + configId));
        assertThat(config.path("sourceIFlowTechnicalName").asString()).isEqualTo(sourceIFlow.getName());
        assertThat(config.path("deployUploadedObjects").asBoolean()).isTrue();
        assertThat(config.path("distributionConfigurationParameters").get(0).path("sourceValue").asString()).isEqualTo("http://source");
        // a second configuration of the same iFlow is refused
        RunningProgram.assertRefused(RunningProgram.post("/api/tracked-object/create-distribution-configuration",
            "{\"sourceIFlowTrackedObjectId\":\"" + sourceIFlow.getId() + "\"}"), "iFlow '" + sourceIFlow.getName() + "' has a distribution configuration already");

        HttpResponse<String> added = RunningProgram.post("/api/tracked-object/distribution-configuration/" + configId + "/add-iflows",
            "[{\"technicalName\":\"Orders_EU\",\"packageTechnicalName\":\"" + PACKAGE + "\"},"
                + "{\"technicalName\":\"" + sourceIFlow.getName() + "\",\"packageTechnicalName\":\"" + PACKAGE + "\"},"
                + "{\"technicalName\":\"NoPackage\"}]");
        assertThat(JSON.readTree(added.body()).path("warningMessage").asString()).contains("is the source iFlow", "has no technical name or package");
        String withTarget = data(added).asString();
        assertThat(withTarget).isNotEqualTo(configId);
        // the older version can no longer be changed
        RunningProgram.assertRefused(RunningProgram.post("/api/tracked-object/distribution-configuration/" + configId + "/save", "[]"), "Only the latest version of a distribution configuration can be changed");
        config = data(RunningProgram.get("/api/tracked-object/distribution-configuration/" + withTarget));
        assertThat(config.path("cpiIFlowMetaDataList")).hasSize(1);
        assertThat(config.path("distributionConfigurationParameters").get(0).path("technicalNameToValue").path("Orders_EU").asString())
            .isEqualTo("http://source");

        String saved = data(RunningProgram.post("/api/tracked-object/distribution-configuration/" + withTarget + "/save",
            "[{\"parameterName\":\"receiverUrl\",\"sourceValue\":\"http://source\",\"technicalNameToValue\":{\"Orders_EU\":\"http://eu\"}}]")).asString();
        assertThat(data(RunningProgram.get("/api/tracked-object/distribution-configuration/" + saved))
            .path("distributionConfigurationParameters").get(0).path("technicalNameToValue").path("Orders_EU").asString()).isEqualTo("http://eu");

        assertThat(RunningProgram.put("/api/tracked-object/distribution-configuration/" + saved + "/update-settings",
            "{\"cpiIFlowDistributionConfigurationId\":\"" + saved + "\",\"deployUploadedObjects\":false,\"updateTargetObjectsAutomatically\":true}")
            .statusCode()).isEqualTo(200);
        config = data(RunningProgram.get("/api/tracked-object/distribution-configuration/" + saved));
        assertThat(config.path("deployUploadedObjects").asBoolean()).isFalse();
        assertThat(config.path("updateTargetObjectsAutomatically").asBoolean()).isTrue();

        assertThat(RunningProgram.post("/api/tracked-object/distribution-configuration/" + saved + "/delete", null).statusCode()).isEqualTo(200);
        RunningProgram.assertRefused(RunningProgram.post("/api/tracked-object/distribution-configuration/" + saved + "/detach", "Orders_EU"), "The distribution configuration is deleted; restore it first");
        String restored = data(RunningProgram.post("/api/tracked-object/distribution-configuration/" + saved + "/restore", null)).asString();
        String detached = data(RunningProgram.post("/api/tracked-object/distribution-configuration/" + restored + "/detach", "\"Orders_EU\"")).asString();
        config = data(RunningProgram.get("/api/tracked-object/distribution-configuration/" + detached));
        assertThat(config.path("cpiIFlowMetaDataList")).isEmpty();
        assertThat(config.path("distributionConfigurationParameters").get(0).path("technicalNameToValue").has("Orders_EU")).isFalse();

        assertThat(RunningProgram.delete("/api/tracked-object/distribution-configuration/" + detached + "/delete-from-ctt", null).statusCode())
            .isEqualTo(200);
        assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM tracked_object WHERE agent_id = ? AND name = ?",
            Integer.class, agent.getId(), TrackedObject.buildNameForDistributionConfiguration(sourceIFlow.getName()))).isZero();
    }

    @Test
    void irtRegistrySynchronizationPairsTheStoredDistributionConfigurationsAndRefusesTheTransportConfigurations() throws Exception {
        TrackedObject sourceIFlow = storeIFlowOfTenant("Billing_" + UUID.randomUUID().toString().substring(0, 8));
        String configId = data(RunningProgram.post("/api/tracked-object/create-distribution-configuration",
            "{\"sourceIFlowTrackedObjectId\":\"" + sourceIFlow.getId() + "\"}")).asString();
        String configName = TrackedObject.buildNameForDistributionConfiguration(sourceIFlow.getName());

        // behind the licence check
        String synchronizationId = SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agent.getId(),
            "{\"registryTypes\":[\"IRT_REGISTRY\"],\"objectTypes\":[\"CPI_IFLOW_DISTRIBUTION_CONFIG\",\"CPI_TRANSPORT_CONFIGURATION\"]}"))
            .getSynchronizationResultId();
        JsonNode run = data(RunningProgram.get("/api/ctt/agent/" + agent.getId() + "/sync/" + synchronizationId));
        JsonNode configs = run.path("objectsInfo").path(TrackedObjectType.CPI_IFLOW_DISTRIBUTION_CONFIG.getTitle());
        // an unchanged object is processed, but filed neither as new nor as changed
        assertThat(configs.path("processedGroupIds").toString()).as(run.toString())
            .contains(RunningProgram.jdbc().queryForObject("SELECT group_id FROM tracked_object WHERE id = ?", String.class, configId));
        assertThat(configs.path("newVersionIds")).isEmpty();
        assertThat(configs.path("countFailed").asInt()).isZero();
        assertThat(configs.path("createdObjectIds")).isEmpty();
        // the stored configuration stays its only, not deleted version
        assertThat(RunningProgram.jdbc().queryForList("SELECT id FROM tracked_object WHERE agent_id = ? AND name = ? AND NOT deleted",
            String.class, agent.getId(), configName)).containsExactly(configId);
        // the transport configurations are no objects of the agent
        assertThat(run.path("warnings").toString())
            .contains("Synchronization of CPI Transport Configuration objects failed")
            .contains("not available in this build");
    }

    @Test
    void targetIFlowsAreCopiedFromTheSourceWithTheirParameterValues() throws Exception {
        String sourceName = "Invoices_" + UUID.randomUUID().toString().substring(0, 8);
        TrackedObject sourceIFlow = storeIFlowOfTenant(sourceName);
        String configId = data(RunningProgram.post("/api/tracked-object/create-distribution-configuration",
            "{\"sourceIFlowTrackedObjectId\":\"" + sourceIFlow.getId() + "\"}")).asString();
        assertThat(JSON.readTree(RunningProgram.post("/api/tracked-object/distribution-configuration/" + configId + "/update-target-iflows", "[]")
            .body()).path("message").asString()).isEqualTo("No target Flows with changes were found for update");
        String target = "Invoices_US_" + sourceName.substring("Invoices_".length());
        String withTarget = data(RunningProgram.post("/api/tracked-object/distribution-configuration/" + configId + "/add-iflows",
            "[{\"technicalName\":\"" + target + "\",\"displayedName\":\"Invoices US\",\"packageTechnicalName\":\"" + PACKAGE + "\"}]")).asString();
        String saved = data(RunningProgram.post("/api/tracked-object/distribution-configuration/" + withTarget + "/save",
            "[{\"parameterName\":\"receiverUrl\",\"sourceValue\":\"http://source\",\"technicalNameToValue\":{\"" + target + "\":\"http://us\"}}]"))
            .asString();
        String resultPath = "/api/tracked-object/distribution-configuration/" + saved + "/update-target-iflows/result/";

        // deleted on the tenant, the source iFlow can't be exported
        CpiTenantContent.call("DELETE", "/itspaces/api/1.0/workspace/" + packageExternalId + "/artifacts/" + sourceIFlow.getExternalId(), null);
        JsonNode failed = poll(resultPath + data(RunningProgram.post("/api/tracked-object/distribution-configuration/" + saved
            + "/update-target-iflows", "[\"" + target + "\"]")).asString(), "status", List.of("FAILED", "FINISHED_SUCCESSFULLY", "FINISHED_WITH_ERRORS"));
        assertThat(failed.path("status").asString()).isEqualTo("FAILED");
        assertThat(failed.path("errorMessage").asString()).contains("export=true");
        // uploaded again, with the registry id a synchronization stores
        RunningProgram.jdbc().update("UPDATE tracked_object SET external_id = ? WHERE id = ?", uploadSourceIFlow(sourceName), sourceIFlow.getId());

        JsonNode result = poll(resultPath + data(RunningProgram.post("/api/tracked-object/distribution-configuration/" + saved
            + "/update-target-iflows", "[]")).asString(), "status", List.of("FAILED", "FINISHED_SUCCESSFULLY", "FINISHED_WITH_ERRORS"));
        assertThat(result.path("status").asString()).as(result.toString()).isEqualTo("FINISHED_SUCCESSFULLY");
        assertThat(result.path("updatedIFlows").toString()).contains(target);

        // the tenant holds the copy with the target's name and parameter value
        String copy = "/api/v1/IntegrationDesigntimeArtifacts(Id='" + target + "',Version='active')";
        assertThat(CpiTenantContent.json(copy).path("d").path("Name").asString()).isEqualTo("Invoices US");
        Map<String, String> entries = unzip(CpiTenantContent.bytes(copy + "/$value"));
        assertThat(entries).containsKey("src/main/resources/scenarioflows/integrationflow/" + target + ".iflw");
        assertThat(entries.get("META-INF/MANIFEST.MF")).contains("Bundle-SymbolicName: " + target);
        assertThat(CpiTenantContent.json(copy + "/Configurations").path("d").path("results").get(0).path("ParameterValue").asString())
            .isEqualTo("http://us");
        String unknownId = UUID.randomUUID().toString();
        RunningProgram.assertRefused(RunningProgram.get(resultPath + unknownId), "Cannot find UpdateTargetIFlowsFromDistributionConfigurationResult with requestId = " + unknownId);
    }

    @Test
    void deletedIFlowIsUploadedAgainFromItsStoredArchive() throws Exception {
        byte[] archive = CpiTenantContent.iFlow("Restored");
        TrackedObject deletedIFlow = storeObject("Restored_" + UUID.randomUUID().toString().substring(0, 8), TrackedObjectType.CPI_IFLOW, 1, archive);
        TrackedObject script = storeObject("NotAnArtifact", TrackedObjectType.SCRIPT, 1, null);
        String restorePackage = "Restore_" + PACKAGE;
        CpiTenantContent.createPackage(restorePackage);

        String requestId = data(RunningProgram.post("/api/tracked-object/upload-deleted-artifacts",
            "{\"agentId\":\"" + agent.getId() + "\",\"packageTechnicalName\":\"" + restorePackage + "\",\"trackedObjectIds\":[\""
                + deletedIFlow.getId() + "\",\"" + script.getId() + "\"]}")).asString();
        JsonNode result = poll("/api/tracked-object/upload-deleted-artifacts/result/" + requestId, "stage",
            List.of("ARTIFACTS_UPLOADING_FAILED", "ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY", "ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY_WITH_WARNINGS"));
        assertThat(result.path("stage").asString()).isEqualTo("ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY_WITH_WARNINGS");
        assertThat(result.path("artifactIdToErrorMessage").has(script.getId())).isTrue();
        String restored = "/api/v1/IntegrationDesigntimeArtifacts(Id='" + deletedIFlow.getName() + "',Version='active')";
        assertThat(CpiTenantContent.json(restored).path("d").path("PackageId").asString()).isEqualTo(restorePackage);
        assertThat(unzip(CpiTenantContent.bytes(restored + "/$value"))).isEqualTo(unzip(archive));

        RunningProgram.assertRefused(RunningProgram.post("/api/tracked-object/upload-deleted-artifacts",
            "{\"agentId\":\"" + agent.getId() + "\",\"trackedObjectIds\":[]}"), "No artifacts to restore are given");
    }

    @Test
    void versionsAreComparedOlderRevisionFirst() throws Exception {
        TrackedObject newer = storeObject("Mapping.xsl", TrackedObjectType.XSL_MAPPING, 2,
            "<root><value>new</value></root>".getBytes(StandardCharsets.UTF_8));
        TrackedObject older = storeObject("Mapping.xsl", TrackedObjectType.XSL_MAPPING, 1,
            "<root><value>old</value></root>".getBytes(StandardCharsets.UTF_8));
        String request = "{\"firstObjectId\":\"" + newer.getId() + "\",\"secondObjectId\":\"" + older.getId() + "\"}";

        JsonNode report = data(RunningProgram.post("/api/tracked-object/compare", request));
        assertThat(report.path("diffExists").asBoolean()).isTrue();
        assertThat(report.path("oldVersion").toString()).contains("old").doesNotContain(">new<");
        assertThat(report.path("newVersion").toString()).contains("new");

        JsonNode keptOrder = data(RunningProgram.post("/api/tracked-object/compare",
            "{\"firstObjectId\":\"" + newer.getId() + "\",\"secondObjectId\":\"" + older.getId() + "\",\"keepOrderOfTrackedObjects\":true}"));
        assertThat(keptOrder.path("oldVersion").toString()).contains("new");

        String unifiedDiff = data(RunningProgram.post("/api/tracked-object/compare/diff-utils", request)).asString();
        assertThat(unifiedDiff).contains("-<root><value>old</value></root>", "+<root><value>new</value></root>");

        assertThat(data(RunningProgram.post("/api/tracked-object/compare",
            "{\"firstObjectId\":\"" + older.getId() + "\",\"secondObjectId\":\"" + older.getId() + "\"}")).path("diffExists").asBoolean()).isFalse();
        String unknownId = UUID.randomUUID().toString();
        RunningProgram.assertRefused(RunningProgram.post("/api/tracked-object/compare",
            "{\"firstObjectId\":\"" + unknownId + "\",\"secondObjectId\":\"" + older.getId() + "\"}"), "Tracked object not found: " + unknownId);
    }

    @Test
    void iFlowResourceIsRenamedInTheBundleAndItsReferences() throws Exception {
        String iFlowName = "Flow_" + UUID.randomUUID().toString().substring(0, 8);
        EXTERNAL_IDS.put(iFlowName, CpiTenantContent.uploadIFlow(PACKAGE, iFlowName, CpiTenantContent.iFlow(iFlowName,
            "src/main/resources/script/enrich.groovy", "def process(message) { message }",
            "src/main/resources/scenarioflows/integrationflow/" + iFlowName + ".iflw", "<value>/script/enrich.groovy</value><value>enrich.groovy</value>")));
        storeObject(iFlowName, TrackedObjectType.CPI_IFLOW, 1, null);
        TrackedObject script = storeObject(iFlowName + "|script/enrich.groovy", TrackedObjectType.SCRIPT, 1, null);

        String processId = data(RunningProgram.post("/api/tracked-object/rename-resource",
            "{\"resourceTrackedObjectId\":\"" + script.getId() + "\",\"newName\":\"enrichOrder\",\"skipInitialSynchronization\":true}")).asString();
        JsonNode process = poll("/api/tracked-object/rename-resource/result/" + processId, "stage",
            List.of("RESOURCE_IS_RENAMED_SUCCESSFULLY", "RENAMING_OF_RESOURCE_FAILED"));
        assertThat(process.path("stage").asString()).as(process.toString()).isEqualTo("RESOURCE_IS_RENAMED_SUCCESSFULLY");
        assertThat(process.path("newResourceName").asString()).isEqualTo("script/enrichOrder.groovy");
        Map<String, String> entries = unzip(CpiTenantContent.bytes("/api/v1/IntegrationDesigntimeArtifacts(Id='" + iFlowName + "',Version='active')/$value"));
        assertThat(entries).containsKey("src/main/resources/script/enrichOrder.groovy").doesNotContainKey("src/main/resources/script/enrich.groovy");
        assertThat(entries.get("src/main/resources/scenarioflows/integrationflow/" + iFlowName + ".iflw"))
            .isEqualTo("<value>/script/enrichOrder.groovy</value><value>enrichOrder.groovy</value>");

        RunningProgram.assertRefused(RunningProgram.post("/api/tracked-object/rename-resource",
            "{\"resourceTrackedObjectId\":\"" + script.getId() + "\",\"newName\":\"a/b\",\"skipInitialSynchronization\":true}"), "'a/b' is not a valid resource name");
        String unknownId = UUID.randomUUID().toString();
        RunningProgram.assertRefused(RunningProgram.get("/api/tracked-object/rename-resource/result/" + unknownId),
            "IFlow resource renaming process with id '" + unknownId + "' was not found");
    }

    @Test
    void errorHandlingPoliciesUpdateReportsEachApiProxy() throws Exception {
        TrackedObject apiProxy = storeObject("Proxy_" + UUID.randomUUID().toString().substring(0, 8), TrackedObjectType.API_PROXY, 1, null);
        jdbcSetRegistry(apiProxy, RegistryType.API_MANAGEMENT);
        TrackedObject notAProxy = storeObject("NotAProxy", TrackedObjectType.SCRIPT, 1, null);

        HttpResponse<String> started = RunningProgram.post("/api/tracked-object/update-garravan-policies",
            "{\"agentId\":\"" + agent.getId() + "\",\"action\":\"ADD_OR_RESET\",\"apiProxyTrackedObjectIds\":[\""
                + apiProxy.getId() + "\",\"" + notAProxy.getId() + "\"]}");
        assertThat(JSON.readTree(started.body()).path("message").asString()).isEqualTo("Started to add/reset Garravan error handling policies");
        JsonNode result = poll("/api/tracked-object/update-garravan-policies/result/" + data(started).asString(), "status",
            List.of("FINISHED_SUCCESSFULLY", "FINISHED_WITH_ERRORS", "FAILED"));
        assertThat(result.path("status").asString()).as(result.toString()).isEqualTo("FINISHED_WITH_ERRORS");
        assertThat(result.path("apiProxyNameToErrorMessage").has(apiProxy.getName())).isTrue();
    }

    @Test
    void simplifiedIFlowComparisonIgnoresTheDiagramLayout() throws Exception {
        TrackedObject first = storeObject("Layout_1", TrackedObjectType.CPI_IFLOW, 1, bpmn("Enrich", 10).getBytes(StandardCharsets.UTF_8));
        TrackedObject moved = storeObject("Layout_2", TrackedObjectType.CPI_IFLOW, 2, bpmn("Enrich", 300).getBytes(StandardCharsets.UTF_8));
        TrackedObject renamedStep = storeObject("Layout_3", TrackedObjectType.CPI_IFLOW, 3, bpmn("Map", 10).getBytes(StandardCharsets.UTF_8));

        assertThat(data(RunningProgram.post("/api/tracked-object/compare",
            "{\"firstObjectId\":\"" + first.getId() + "\",\"secondObjectId\":\"" + moved.getId() + "\"}")).path("diffExists").asBoolean()).isTrue();
        assertThat(data(RunningProgram.post("/api/tracked-object/compare/simplified-IFlow",
            "{\"firstObjectId\":\"" + first.getId() + "\",\"secondObjectId\":\"" + moved.getId() + "\"}")).path("diffExists").asBoolean()).isFalse();
        JsonNode report = data(RunningProgram.post("/api/tracked-object/compare/simplified-IFlow",
            "{\"firstObjectId\":\"" + renamedStep.getId() + "\",\"secondObjectId\":\"" + first.getId() + "\"}"));
        assertThat(report.path("diffExists").asBoolean()).isTrue();
        assertThat(report.path("oldVersion").toString()).contains("Enrich").doesNotContain("Bounds");
        assertThat(report.path("newVersion").toString()).contains("Map");
    }

    @Test
    void downloadLinksTakeTheTemporaryTokensIssuedForTheirObjects() throws Exception {
        TrackedObject iFlow = storeObject("Linked_1", TrackedObjectType.CPI_IFLOW, 1, bpmn("Enrich", 10).getBytes(StandardCharsets.UTF_8));
        TrackedObject otherIFlow = storeObject("Linked_2", TrackedObjectType.CPI_IFLOW, 2, bpmn("Enrich", 10).getBytes(StandardCharsets.UTF_8));
        TrackedObject mapping = storeObject("Orders.mmap", TrackedObjectType.MAPPING, 1,
            "<mapping><target path=\"/Order/Id\"/></mapping>".getBytes(StandardCharsets.UTF_8));
        RunningProgram.jdbc().update("INSERT INTO tracked_object_to_tracked_object_link (parent_id, child_id, organization_id) VALUES (?, ?, ?)",
            iFlow.getId(), mapping.getId(), ORGANIZATION_ID);

        assertThat(new String(download("/simplified-iFlow-payload/" + token("object/" + iFlow.getId(), null)), StandardCharsets.UTF_8))
            .contains("Enrich").doesNotContain("Bounds");
        assertThat(download("/CPI/message-mapping-report/" + token("object/" + mapping.getId(), null))).startsWith('P', 'K');
        assertThat(download("/CPI/message-mappings-comparison-report/" + token("values", "[\"" + mapping.getId() + "\"]")
            + "?keepOrderOfTrackedObjects=true")).startsWith('P', 'K');
        assertThat(download("/reports/cpi-iflow/message-mappings-diff-report/" + token("comparison/" + iFlow.getId() + "/" + otherIFlow.getId(), null)
            + "?keepOrderOfTrackedObjects=false")).startsWith('P', 'K');

        HttpResponse<String> unknown = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(baseUrl()
            + "/api/tracked-object/simplified-iFlow-payload/" + UUID.randomUUID())).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(JSON.readTree(unknown.body()).path("message").asString()).isEqualTo("Temporary token is not found or expired");
    }

    private static String token(String kindAndIds, String values) throws Exception {
        return data(RunningProgram.post("/api/temporary-token/" + kindAndIds, values)).asString();
    }

    /**
     * Opens a download link as a browser does, without the session token.
     */
    private static byte[] download(String link) throws Exception {
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(baseUrl() + "/api/tracked-object" + link)).build(),
            HttpResponse.BodyHandlers.ofByteArray());
        assertThat(response.statusCode()).as(new String(response.body(), StandardCharsets.UTF_8)).isEqualTo(200);
        return response.body();
    }

    private static String baseUrl() {
        return "http://127.0.0.1:" + RunningProgram.context().getEnvironment().getProperty("local.server.port");
    }

    private static String bpmn(String taskName, int x) {
        return "<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" "
            + "xmlns:bpmndi=\"http://www.omg.org/spec/BPMN/20100524/DI\" xmlns:dc=\"http://www.omg.org/spec/DD/20100524/DC\">"
            + "<bpmn2:process id=\"Process_1\"><bpmn2:serviceTask id=\"Task_1\" name=\"" + taskName + "\"/></bpmn2:process>"
            + "<bpmndi:BPMNDiagram id=\"Diagram_1\"><bpmndi:BPMNPlane id=\"Plane_1\" bpmnElement=\"Process_1\">"
            + "<bpmndi:BPMNShape id=\"Shape_1\" bpmnElement=\"Task_1\"><dc:Bounds x=\"" + x + "\" y=\"20\" width=\"100\" height=\"60\"/>"
            + "</bpmndi:BPMNShape></bpmndi:BPMNPlane></bpmndi:BPMNDiagram></bpmn2:definitions>";
    }

    @Test
    void duplicateEsrObjectsAreMarkedDeletedAndTheirTagsMoveToTheFirstGroup() throws Exception {
        String identity = "MM_Orders|urn:orders|" + UUID.randomUUID();
        TrackedObject first = storeObject("MM_Orders", TrackedObjectType.MESSAGE_MAPPING, 1, null);
        TrackedObject duplicate = storeObject("MM_Orders", TrackedObjectType.MESSAGE_MAPPING, 1, null);
        TrackedObject otherObject = storeObject("MM_Invoices", TrackedObjectType.MESSAGE_MAPPING, 1, null);
        RunningProgram.jdbc().update("UPDATE tracked_object SET registry_type = 'REPOSITORY', external_id_and_swc_id = ?, creation_date = ? WHERE id = ?",
            identity, new Date(1_000_000L), first.getId());
        RunningProgram.jdbc().update("UPDATE tracked_object SET registry_type = 'REPOSITORY', external_id_and_swc_id = ? WHERE id = ?",
            identity, duplicate.getId());
        RunningProgram.jdbc().update("UPDATE tracked_object SET registry_type = 'REPOSITORY', external_id_and_swc_id = ? WHERE id = ?",
            identity + "-other", otherObject.getId());
        String tagId = UUID.randomUUID().toString();
        RunningProgram.jdbc().update("INSERT INTO tag_to_tracked_object_group_link (tag_id, tracked_object_group_id, organization_id) VALUES (?, ?, ?)",
            tagId, duplicate.getGroupId(), ORGANIZATION_ID);
        try {
            assertThat(RunningProgram.post("/api/tracked-object/resolve-duplicates", null).statusCode()).isEqualTo(200);

            assertThat(RunningProgram.jdbc().queryForList("SELECT id FROM tracked_object WHERE agent_id = ? AND name LIKE 'MM_%' AND deleted",
                String.class, agent.getId())).containsExactly(duplicate.getId());
            assertThat(RunningProgram.jdbc().queryForList("SELECT tracked_object_group_id FROM tag_to_tracked_object_group_link WHERE tag_id = ?",
                String.class, tagId)).containsExactly(first.getGroupId());
        } finally {
            RunningProgram.jdbc().update("DELETE FROM tag_to_tracked_object_group_link WHERE tag_id = ?", tagId);
        }
    }

    @Test
    void sharedPayloadIsDeletedWithTheLastObjectReferencingIt() throws Exception {
        // External definitions are among the types whose objects may share one payload.
        TrackedObject definition = storeObject("ED_Orders", TrackedObjectType.EXTERNAL_DEFINITION, 1, "<xsd:schema/>".getBytes(StandardCharsets.UTF_8));
        TrackedObject sharing = storeObject("ED_Orders", TrackedObjectType.EXTERNAL_DEFINITION, 2, null);
        RunningProgram.jdbc().update("UPDATE tracked_object SET payload_id = ? WHERE id = ?", definition.getPayloadId(), sharing.getId());
        String payloadCount = "SELECT COUNT(*) FROM blob_store_entry WHERE id = ?";

        assertThat(RunningProgram.delete("/api/tracked-object", "[\"" + definition.getGroupId() + "\"]").statusCode()).isEqualTo(200);
        assertThat(RunningProgram.jdbc().queryForObject(payloadCount, Integer.class, definition.getPayloadId())).isOne();

        assertThat(RunningProgram.delete("/api/tracked-object", "[\"" + sharing.getGroupId() + "\"]").statusCode()).isEqualTo(200);
        assertThat(RunningProgram.jdbc().queryForObject(payloadCount, Integer.class, definition.getPayloadId())).isZero();
    }

    private static void jdbcSetRegistry(TrackedObject trackedObject, RegistryType registryType) {
        RunningProgram.jdbc().update("UPDATE tracked_object SET registry_type = ? WHERE id = ?", registryType.name(), trackedObject.getId());
    }

    @Test
    void agreementsLinkingStepLinksAWildcardSenderIcoWithTheSenderAgreementsItsKeyCovers() throws Exception {
        String ico = storeProObject("ICO", "*|*|Orders|urn:a|BP|ERP", "{\"wildcard\":true,\"wildcardSide\":\"SENDER\"}");
        String covered = storeProObject("SENDER_AGREEMENT", "BP_A|Shop|Orders|urn:a||", "{}");
        String other = storeProObject("SENDER_AGREEMENT", "BP_A|Shop|Invoices|urn:a||", "{}");
        try {
            RunningProgram.bean(IntegrationObjectsSynchronizationService.class).agreementsLinking(agent);

            assertThat(proAdditionalData(ico).path("relatedAgreementIds").toString()).isEqualTo("[\"" + covered + "\"]");
            assertThat(proAdditionalData(covered).path("relatedWildcardIco").asString()).isEqualTo(ico);
            assertThat(proAdditionalData(other).path("relatedWildcardIco").isString()).isFalse();
        } finally {
            RunningProgram.jdbc().update("DELETE FROM pro_integration_object_data WHERE integration_object_id IN (?, ?, ?)", ico, covered, other);
            RunningProgram.jdbc().update("DELETE FROM integration_object WHERE id IN (?, ?, ?)", ico, covered, other);
        }
    }

    private static String storeProObject(String type, String title, String additionalData) {
        String id = UUID.randomUUID().toString();
        String dataId = UUID.randomUUID().toString();
        RunningProgram.jdbc().update("INSERT INTO pro_integration_object_data (id, integration_object_id, additional_data) VALUES (?, ?, ?)", dataId, id, additionalData);
        RunningProgram.jdbc().update("INSERT INTO integration_object (id, agent_id, pro_object_data_id, title, object_type, deleted, organization_id, agent_system_id) "
            + "VALUES (?, ?, ?, ?, ?, FALSE, ?, ?)", id, agent.getId(), dataId, title, type, ORGANIZATION_ID, agent.getSystemId());
        return id;
    }

    private static JsonNode proAdditionalData(String integrationObjectId) {
        return JSON.readTree(RunningProgram.jdbc().queryForObject(
            "SELECT additional_data FROM pro_integration_object_data WHERE integration_object_id = ?", String.class, integrationObjectId));
    }

    private static TrackedObject storeObject(String name, TrackedObjectType type, int revision, byte[] payloadOrArchive) throws IOException {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORGANIZATION_ID);
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObject.setName(name);
        trackedObject.setObjectType(type);
        trackedObject.setRevision(revision);
        trackedObject.setSwcName(PACKAGE);
        trackedObject.setExternalId(EXTERNAL_IDS.getOrDefault(name, "ext-" + name));
        trackedObject.setCreationDate(new Date());
        trackedObject.setLastChangeDate(new Date());
        trackedObject.getDeserializedAdditionalData().setPackageExternalId(packageExternalId);
        if (payloadOrArchive != null) {
            BlobStoreEntry entry = new BlobStoreEntry();
            entry.setOrganizationId(ORGANIZATION_ID);
            entry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
            entry.setCreationDate(new Date());
            entry.setPayload(payloadOrArchive);
            entry.getDeserializedAdditionalData().setName(name);
            entry.serializeAdditionalData();
            entry.compress();
            RunningProgram.bean(BlobStoreEntryDao.class).insert(entry, false);
            if (type == TrackedObjectType.CPI_IFLOW) {
                trackedObject.getDeserializedAdditionalData().setCpiArtifactArchiveId(entry.getId());
            }
            trackedObject.setPayloadId(entry.getId());
        }
        trackedObject.serializeAdditionalData();
        RunningProgram.bean(TrackedObjectDao.class).insert(trackedObject, false);
        return trackedObject;
    }

    /**
     * An iFlow uploaded to the tenant with the parameter receiverUrl=http://source, stored as tracked object.
     */
    private static TrackedObject storeIFlowOfTenant(String name) throws Exception {
        EXTERNAL_IDS.put(name, uploadSourceIFlow(name));
        return storeObject(name, TrackedObjectType.CPI_IFLOW, 1, null);
    }

    private static String uploadSourceIFlow(String name) throws Exception {
        return CpiTenantContent.uploadIFlow(PACKAGE, name, CpiTenantContent.iFlow(name, "src/main/resources/parameters.prop", "receiverUrl=http://source\n",
            "src/main/resources/scenarioflows/integrationflow/" + name + ".iflw", "<definitions id=\"" + name + "\"/>"));
    }

    private static Map<String, String> unzip(byte[] archive) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                entries.put(entry.getName(), new String(zipInputStream.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private static JsonNode data(HttpResponse<String> response) {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JSON.readTree(response.body()).path("data");
    }

    /**
     * The result of an asynchronous job once its field has one of the final values.
     */
    private static JsonNode poll(String path, String field, List<String> finalValues) throws Exception {
        JsonNode result = null;
        for (int attempt = 0; attempt < 100; attempt++) {
            result = data(RunningProgram.get(path));
            if (finalValues.contains(result.path(field).asString(""))) {
                return result;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("Not finished: " + result);
    }
}
