package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;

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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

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

    /**
     * What the tenant answers, by "METHOD path-start"; unknown requests get 404.
     */
    private static final Map<String, byte[]> TENANT_ANSWERS = new ConcurrentHashMap<>();
    private static final List<String> TENANT_REQUESTS = new CopyOnWriteArrayList<>();
    private static final Map<String, String> TENANT_REQUEST_BODIES = new ConcurrentHashMap<>();

    private static HttpServer tenant;
    private static Agent agent;

    @BeforeAll
    static void startTenantAndStoreAgent() throws Exception {
        // The key of stored agent secrets, which a deployment gives in IRT_CIPHER_SECRET (README);
        // every request context of an agent needs it.
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "change-tracking-test-secret");
        }
        tenant = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tenant.createContext("/", TrackedObjectChangeTrackingTest::answer);
        tenant.start();

        agent = new Agent();
        agent.setOrganizationId(ORGANIZATION_ID);
        agent.setSystemId("CT_TEST_" + UUID.randomUUID().toString().substring(0, 8));
        agent.setPlatform(Platform.CPI);
        agent.setHost("127.0.0.1");
        agent.setPort(tenant.getAddress().getPort());
        agent.setProtocol(Protocol.http);
        agent.setUsername("tester");
        agent.setAdditionalData("{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"authenticationType\":\"BASIC\"}");
        RunningProgram.bean(AgentDao.class).insert(agent, false);
        tenantAnswers("GET /itspaces/odata/1.0/workspace.svc/ContentEntities.ContentPackages",
            "{\"d\":{\"results\":[{\"TechnicalName\":\"Pkg\",\"reg_id\":\"pkg-ext\"}]}}");
    }

    @AfterAll
    static void stopTenantAndRemoveData() {
        tenant.stop(0);
        RunningProgram.jdbc().update("DELETE FROM blob_store_entry WHERE id IN (SELECT payload_id FROM tracked_object WHERE agent_id = ?)", agent.getId());
        RunningProgram.jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", agent.getId());
        RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", agent.getId());
    }

    @Test
    void distributionConfigurationIsCreatedChangedInVersionsDeletedAndRestored() throws Exception {
        TrackedObject sourceIFlow = storeObject("Orders_" + UUID.randomUUID().toString().substring(0, 8), TrackedObjectType.CPI_IFLOW, 1, null);
        tenantAnswers("GET /api/v1/IntegrationDesigntimeArtifacts(Id='" + sourceIFlow.getName() + "',Version='active')/Configurations",
            "{\"d\":{\"results\":[{\"ParameterKey\":\"receiverUrl\",\"ParameterValue\":\"http://source\",\"DataType\":\"xsd:string\"}]}}");

        String configId = data(RunningProgram.post("/api/tracked-object/create-distribution-configuration",
            "{\"sourceIFlowTrackedObjectId\":\"" + sourceIFlow.getId() + "\",\"deployUploadedObjects\":true}")).asString();
        JsonNode config = data(RunningProgram.get("/api/tracked-object/distribution-configuration/" + configId));
        assertThat(config.path("sourceIFlowTechnicalName").asString()).isEqualTo(sourceIFlow.getName());
        assertThat(config.path("deployUploadedObjects").asBoolean()).isTrue();
        assertThat(config.path("distributionConfigurationParameters").get(0).path("sourceValue").asString()).isEqualTo("http://source");
        // a second configuration of the same iFlow is refused
        assertThat(RunningProgram.post("/api/tracked-object/create-distribution-configuration",
            "{\"sourceIFlowTrackedObjectId\":\"" + sourceIFlow.getId() + "\"}").statusCode()).isGreaterThanOrEqualTo(400);

        HttpResponse<String> added = RunningProgram.post("/api/tracked-object/distribution-configuration/" + configId + "/add-iflows",
            "[{\"technicalName\":\"Orders_EU\",\"packageTechnicalName\":\"Pkg\"},"
                + "{\"technicalName\":\"" + sourceIFlow.getName() + "\",\"packageTechnicalName\":\"Pkg\"},"
                + "{\"technicalName\":\"NoPackage\"}]");
        assertThat(JSON.readTree(added.body()).path("warningMessage").asString()).contains("is the source iFlow", "has no technical name or package");
        String withTarget = data(added).asString();
        assertThat(withTarget).isNotEqualTo(configId);
        // the older version can no longer be changed
        assertThat(RunningProgram.post("/api/tracked-object/distribution-configuration/" + configId + "/save", "[]").statusCode())
            .isGreaterThanOrEqualTo(400);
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
        assertThat(RunningProgram.post("/api/tracked-object/distribution-configuration/" + saved + "/detach", "Orders_EU").statusCode())
            .isGreaterThanOrEqualTo(400);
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
    void targetIFlowsAreCopiedFromTheSourceWithTheirParameterValues() throws Exception {
        String sourceName = "Invoices_" + UUID.randomUUID().toString().substring(0, 8);
        TrackedObject sourceIFlow = storeObject(sourceName, TrackedObjectType.CPI_IFLOW, 1, null);
        tenantAnswers("GET /api/v1/IntegrationDesigntimeArtifacts(Id='" + sourceName + "',Version='active')/Configurations",
            "{\"d\":{\"results\":[{\"ParameterKey\":\"receiverUrl\",\"ParameterValue\":\"http://source\",\"DataType\":\"xsd:string\"}]}}");
        String configId = data(RunningProgram.post("/api/tracked-object/create-distribution-configuration",
            "{\"sourceIFlowTrackedObjectId\":\"" + sourceIFlow.getId() + "\"}")).asString();
        assertThat(JSON.readTree(RunningProgram.post("/api/tracked-object/distribution-configuration/" + configId + "/update-target-iflows", "[]")
            .body()).path("message").asString()).isEqualTo("No target Flows with changes were found for update");
        String withTarget = data(RunningProgram.post("/api/tracked-object/distribution-configuration/" + configId + "/add-iflows",
            "[{\"technicalName\":\"Invoices_US\",\"displayedName\":\"Invoices US\",\"packageTechnicalName\":\"Pkg\"}]")).asString();
        String saved = data(RunningProgram.post("/api/tracked-object/distribution-configuration/" + withTarget + "/save",
            "[{\"parameterName\":\"receiverUrl\",\"sourceValue\":\"http://source\",\"technicalNameToValue\":{\"Invoices_US\":\"http://us\"}}]")).asString();
        String resultPath = "/api/tracked-object/distribution-configuration/" + saved + "/update-target-iflows/result/";

        // the tenant can't give the source iFlow
        JsonNode failed = poll(resultPath + data(RunningProgram.post("/api/tracked-object/distribution-configuration/" + saved
            + "/update-target-iflows", "[\"Invoices_US\"]")).asString(), "status", List.of("FAILED", "FINISHED_SUCCESSFULLY", "FINISHED_WITH_ERRORS"));
        assertThat(failed.path("status").asString()).isEqualTo("FAILED");
        assertThat(failed.path("errorMessage").asString()).contains("export=true");

        TENANT_ANSWERS.put("GET /itspaces/api/1.0/workspace/pkg-ext/artifacts/ext-" + sourceName, zip(
            "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-SymbolicName: " + sourceName + "\nBundle-Name: " + sourceName + "\n",
            "src/main/resources/scenarioflows/integrationflow/" + sourceName + ".iflw", "<definitions id=\"" + sourceName + "\"/>"));
        tenantAnswers("GET /itspaces/odata/1.0/workspace.svc/ContentEntities.ContentPackages('pkg-ext')/Artifacts", "{\"d\":{\"results\":[]}}");
        tenantAnswers("HEAD /api/v1/IntegrationDesigntimeArtifacts", "");
        tenantAnswers("POST /api/v1/IntegrationDesigntimeArtifacts", "{}");
        String parameterUpload = "PUT /api/v1/IntegrationDesigntimeArtifacts(Id='Invoices_US',Version='active')/$links/Configurations('receiverUrl')";
        tenantAnswers(parameterUpload, "");
        JsonNode result = poll(resultPath + data(RunningProgram.post("/api/tracked-object/distribution-configuration/" + saved
            + "/update-target-iflows", "[]")).asString(), "status", List.of("FAILED", "FINISHED_SUCCESSFULLY", "FINISHED_WITH_ERRORS"));
        assertThat(result.path("status").asString()).as(result + " " + TENANT_REQUESTS).isEqualTo("FINISHED_SUCCESSFULLY");
        assertThat(result.path("updatedIFlows").toString()).contains("Invoices_US");

        JsonNode created = JSON.readTree(TENANT_REQUEST_BODIES.get("POST /api/v1/IntegrationDesigntimeArtifacts"));
        assertThat(created.path("Id").asString()).isEqualTo("Invoices_US");
        assertThat(created.path("Name").asString()).isEqualTo("Invoices US");
        Map<String, String> entries = unzip(Base64.getDecoder().decode(created.path("ArtifactContent").asString()));
        assertThat(entries).containsKey("src/main/resources/scenarioflows/integrationflow/Invoices_US.iflw");
        assertThat(entries.get("META-INF/MANIFEST.MF")).contains("Bundle-SymbolicName: Invoices_US");
        assertThat(JSON.readTree(TENANT_REQUEST_BODIES.get(parameterUpload)).path("ParameterValue").asString()).isEqualTo("http://us");
        assertThat(RunningProgram.get(resultPath + UUID.randomUUID()).statusCode()).isGreaterThanOrEqualTo(400);
    }

    @Test
    void deletedIFlowIsUploadedAgainFromItsStoredArchive() throws Exception {
        byte[] archive = zip("META-INF/MANIFEST.MF", "Bundle-SymbolicName: Restored");
        TrackedObject deletedIFlow = storeObject("Restored_" + UUID.randomUUID().toString().substring(0, 8), TrackedObjectType.CPI_IFLOW, 1, archive);
        TrackedObject script = storeObject("NotAnArtifact", TrackedObjectType.SCRIPT, 1, null);
        tenantAnswers("HEAD /api/v1/IntegrationDesigntimeArtifacts", "");
        tenantAnswers("POST /api/v1/IntegrationDesigntimeArtifacts", "{}");

        String requestId = data(RunningProgram.post("/api/tracked-object/upload-deleted-artifacts",
            "{\"agentId\":\"" + agent.getId() + "\",\"packageTechnicalName\":\"RestorePkg\",\"trackedObjectIds\":[\""
                + deletedIFlow.getId() + "\",\"" + script.getId() + "\"]}")).asString();
        JsonNode result = poll("/api/tracked-object/upload-deleted-artifacts/result/" + requestId, "stage",
            List.of("ARTIFACTS_UPLOADING_FAILED", "ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY", "ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY_WITH_WARNINGS"));
        assertThat(result.path("stage").asString()).isEqualTo("ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY_WITH_WARNINGS");
        assertThat(result.path("artifactIdToErrorMessage").has(script.getId())).isTrue();
        JsonNode created = JSON.readTree(TENANT_REQUEST_BODIES.get("POST /api/v1/IntegrationDesigntimeArtifacts"));
        assertThat(created.path("Id").asString()).isEqualTo(deletedIFlow.getName());
        assertThat(created.path("PackageId").asString()).isEqualTo("RestorePkg");
        assertThat(Base64.getDecoder().decode(created.path("ArtifactContent").asString())).isEqualTo(archive);

        assertThat(RunningProgram.post("/api/tracked-object/upload-deleted-artifacts",
            "{\"agentId\":\"" + agent.getId() + "\",\"trackedObjectIds\":[]}").statusCode()).isGreaterThanOrEqualTo(400);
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
        assertThat(RunningProgram.post("/api/tracked-object/compare",
            "{\"firstObjectId\":\"" + UUID.randomUUID() + "\",\"secondObjectId\":\"" + older.getId() + "\"}").statusCode()).isGreaterThanOrEqualTo(400);
    }

    @Test
    void iFlowResourceIsRenamedInTheBundleAndItsReferences() throws Exception {
        String iFlowName = "Flow_" + UUID.randomUUID().toString().substring(0, 8);
        storeObject(iFlowName, TrackedObjectType.CPI_IFLOW, 1, null);
        TrackedObject script = storeObject(iFlowName + "|script/enrich.groovy", TrackedObjectType.SCRIPT, 1, null);
        TENANT_ANSWERS.put("GET /itspaces/api/1.0/workspace/pkg-ext/artifacts/ext-" + iFlowName, zip(
            "src/main/resources/script/enrich.groovy", "def process(message) { message }",
            "src/main/resources/scenarioflows/integrationflow/" + iFlowName + ".iflw", "<value>/script/enrich.groovy</value><value>enrich.groovy</value>"));
        tenantAnswers("HEAD /api/v1/IntegrationDesigntimeArtifacts", "");
        tenantAnswers("PUT /api/v1/IntegrationDesigntimeArtifacts(Id='" + iFlowName + "',Version='active')", "");

        String processId = data(RunningProgram.post("/api/tracked-object/rename-resource",
            "{\"resourceTrackedObjectId\":\"" + script.getId() + "\",\"newName\":\"enrichOrder\",\"skipInitialSynchronization\":true}")).asString();
        JsonNode process = poll("/api/tracked-object/rename-resource/result/" + processId, "stage",
            List.of("RESOURCE_IS_RENAMED_SUCCESSFULLY", "RENAMING_OF_RESOURCE_FAILED"));
        assertThat(process.path("stage").asString()).as(process.toString()).isEqualTo("RESOURCE_IS_RENAMED_SUCCESSFULLY");
        assertThat(process.path("newResourceName").asString()).isEqualTo("script/enrichOrder.groovy");
        JsonNode uploaded = JSON.readTree(TENANT_REQUEST_BODIES.get("PUT /api/v1/IntegrationDesigntimeArtifacts(Id='" + iFlowName + "',Version='active')"));
        Map<String, String> entries = unzip(Base64.getDecoder().decode(uploaded.path("ArtifactContent").asString()));
        assertThat(entries).containsKey("src/main/resources/script/enrichOrder.groovy").doesNotContainKey("src/main/resources/script/enrich.groovy");
        assertThat(entries.get("src/main/resources/scenarioflows/integrationflow/" + iFlowName + ".iflw"))
            .isEqualTo("<value>/script/enrichOrder.groovy</value><value>enrichOrder.groovy</value>");

        assertThat(RunningProgram.post("/api/tracked-object/rename-resource",
            "{\"resourceTrackedObjectId\":\"" + script.getId() + "\",\"newName\":\"a/b\",\"skipInitialSynchronization\":true}").statusCode())
            .isGreaterThanOrEqualTo(400);
        assertThat(RunningProgram.get("/api/tracked-object/rename-resource/result/" + UUID.randomUUID()).statusCode()).isGreaterThanOrEqualTo(400);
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
        assertThat(TENANT_REQUESTS).anyMatch(request -> request.startsWith("GET ") && request.contains("APIProxies"));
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
        trackedObject.setSwcName("Pkg");
        trackedObject.setExternalId("ext-" + name);
        trackedObject.setCreationDate(new Date());
        trackedObject.setLastChangeDate(new Date());
        trackedObject.getDeserializedAdditionalData().setPackageExternalId("pkg-ext");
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

    private static void tenantAnswers(String request, String answer) {
        TENANT_ANSWERS.put(request, answer.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A zip of the given entry names and contents.
     */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zipOutputStream.putNextEntry(new ZipEntry(namesAndContents[i]));
                zipOutputStream.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zipOutputStream.closeEntry();
            }
        }
        return outputStream.toByteArray();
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

    private static void answer(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
            + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "");
        String decodedRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        TENANT_REQUESTS.add(decodedRequest);
        byte[] body = exchange.getRequestBody().readAllBytes();
        // the most specific (longest) known request answers
        String answerKey = null;
        for (String known : TENANT_ANSWERS.keySet()) {
            if ((decodedRequest.startsWith(known) || request.startsWith(known)) && (answerKey == null || known.length() > answerKey.length())) {
                answerKey = known;
            }
        }
        byte[] answer = answerKey == null ? null : TENANT_ANSWERS.get(answerKey);
        if (answerKey != null) {
            TENANT_REQUEST_BODIES.put(answerKey, new String(body, StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("X-CSRF-Token", "test-token");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        byte[] answerBytes = answer == null ? "{\"error\":\"unknown\"}".getBytes(StandardCharsets.UTF_8) : answer;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(answer == null ? 404 : 200, -1);
        } else {
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answerBytes.length);
            exchange.getResponseBody().write(answerBytes);
        }
        exchange.close();
    }
}
