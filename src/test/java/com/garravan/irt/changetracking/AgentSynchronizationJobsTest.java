package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.integration.apimgmt.entity.KeyMapEntryValue;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.CpiTenantContent;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The synchronization of an agent's objects on the stand-ins, one job a platform: a Cloud
 * Integration agent (packages, iFlows and its Partner Directory), an API Management agent (API
 * proxies with their inner objects, key value maps) and an API Business Hub agent (API packages and
 * their APIs). The licence check refuses each run; it goes on from the step after the check
 * (SynchronizationBehindLicenceCheck), and a second run after a change on the stand-in stores the
 * new version and marks what is gone as deleted.
 */
class AgentSynchronizationJobsTest {

    private static final JsonMapper JSON = JsonMapper.builder().build();
    // the agent's own registry: the IRT registry's transport configurations are no objects of the agent
    private static final String API_MANAGEMENT = "{\"registryTypes\":[\"API_MANAGEMENT\"]}";
    private static final String OBJECTS = "SELECT o.object_type || ' ' || o.name || ' v' || (SELECT COUNT(*) FROM tracked_object g WHERE g.group_id = o.group_id)"
        + " || CASE WHEN o.deleted THEN ' deleted' ELSE '' END || CASE WHEN b.payload_size > 0 THEN ' payload' ELSE '' END"
        + " FROM tracked_object o LEFT JOIN blob_store_entry b ON b.id = o.payload_id WHERE o.agent_id = ? AND o.next_version_id IS NULL";

    private final List<String> agentIds = new ArrayList<>();

    @BeforeAll
    static void cipherSecret() {
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "synchronization-jobs-test-secret");
        }
    }

    @AfterEach
    void removeAgents() {
        for (String agentId : agentIds) {
            RunningProgram.jdbc().update("DELETE FROM tracked_object_to_tracked_object_link WHERE parent_id IN (SELECT id FROM tracked_object WHERE agent_id = ?)", agentId);
            RunningProgram.jdbc().update("DELETE FROM blob_store_entry WHERE id IN (SELECT payload_id FROM tracked_object WHERE agent_id = ?)", agentId);
            RunningProgram.jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", agentId);
            RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", agentId);
        }
    }

    @Test
    void cloudIntegrationAgentStoresItsPackagesIFlowsAndPartnerDirectoryWithVersions() throws Exception {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String packageId = "Sync_" + suffix;
        CpiTenantContent.createPackage(packageId);
        CpiTenantContent.uploadIFlow(packageId, "Orders_" + suffix, iFlow("Orders_" + suffix, "1"));
        CpiTenantContent.uploadIFlow(packageId, "Invoices_" + suffix, iFlow("Invoices_" + suffix, "1"));
        tenant("POST", "/api/v1/StringParameters", "{\"Pid\":\"P_" + suffix + "\",\"Id\":\"endpoint\",\"Value\":\"https://a.example.com\"}");
        tenant("POST", "/api/v1/BinaryParameters", "{\"Pid\":\"P_" + suffix + "\",\"Id\":\"mapping\",\"ContentType\":\"xml\",\"Value\":\""
            + Base64.getEncoder().encodeToString("<map/>".getBytes(StandardCharsets.UTF_8)) + "\"}");
        String agentId = agent("\"platform\":\"CPI\",\"host\":\"127.0.0.1\",\"port\":" + CpiTenantContent.port() + ",\"protocol\":\"http\","
            + "\"username\":\"tester\",\"password\":\"secret\",\"additionalData\":\"{\\\"cloudPlatformType\\\":\\\"CLOUD_FOUNDRY\\\","
            + "\\\"clientId\\\":\\\"cid\\\",\\\"clientSecret\\\":\\\"csecret\\\",\\\"authenticationType\\\":\\\"BASIC\\\"}\"");

        SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId));
        assertThat(objects(agentId)).contains("PACKAGE " + packageId + " v1 payload", "CPI_IFLOW Orders_" + suffix + " v1 payload",
            "CPI_IFLOW Invoices_" + suffix + " v1 payload", "STRING_PARAMETER P_" + suffix + "|endpoint v1 payload",
            "BINARY_PARAMETER P_" + suffix + "|mapping v1 payload", "PD_PARTNER P_" + suffix + " v1");

        tenant("PUT", "/api/v1/IntegrationDesigntimeArtifacts(Id='Orders_" + suffix + "',Version='active')",
            "{\"ArtifactContent\":\"" + Base64.getEncoder().encodeToString(iFlow("Orders_" + suffix, "2")) + "\"}");
        tenant("PUT", "/api/v1/StringParameters(Pid='P_" + suffix + "',Id='endpoint')", "{\"Value\":\"https://b.example.com\"}");
        tenant("DELETE", "/api/v1/BinaryParameters(Pid='P_" + suffix + "',Id='mapping')", null);
        SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId));
        assertThat(objects(agentId)).contains("CPI_IFLOW Orders_" + suffix + " v2 payload", "CPI_IFLOW Invoices_" + suffix + " v1 payload",
            "STRING_PARAMETER P_" + suffix + "|endpoint v2 payload", "BINARY_PARAMETER P_" + suffix + "|mapping v1 deleted payload");
    }

    @Test
    void apiManagementAgentStoresItsApiProxiesWithInnerObjectsAndKeyValueMaps() throws Exception {
        String agentId = agent("\"platform\":\"API_MANAGEMENT\",\"host\":\"127.0.0.1\",\"port\":" + CpiTenantContent.port()
            + ",\"protocol\":\"http\",\"username\":\"tester\",\"password\":\"secret\",\"additionalData\":\"{\\\"cloudPlatformType\\\":\\\"CLOUD_FOUNDRY\\\"}\"");
        RequestContext requestContext = RunningProgram.bean(RequestContextCreationService.class)
            .createRequestContext(RunningProgram.bean(AgentSearchService.class).getById(agentId));
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        ApiProxyObjectClient apiProxies = RunningProgram.bean(ApiProxyObjectClient.class);
        apiProxies.uploadApiProxy(requestContext, apiProxy("Orders_" + suffix, "/orders"));
        apiProxies.uploadApiProxy(requestContext, apiProxy("Invoices_" + suffix, "/invoices"));
        KeyMapEntriesClient keyValueMaps = RunningProgram.bean(KeyMapEntriesClient.class);
        keyValueMaps.createNewKeyMapEntry(new KeyMapEntryMetaData("Settings_" + suffix, "ENV", false,
            List.of(new KeyMapEntryValue("Settings_" + suffix, "timeout", "30"))), requestContext);

        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId, API_MANAGEMENT)));
        assertThat(objects(agentId)).contains("API_PROXY Orders_" + suffix + " v1 payload", "API_PROXY Invoices_" + suffix + " v1 payload",
            "API_PROXY_ENDPOINT default v1 payload", "API_POLICY Quota v1 payload", "KEY_VALUE_MAP Settings_" + suffix + " v1 payload");

        apiProxies.uploadApiProxy(requestContext, apiProxy("Orders_" + suffix, "/orders/v2"));
        apiProxies.deleteApiProxy(requestContext, "Invoices_" + suffix);
        keyValueMaps.addKeyMapEntryValue("Settings_" + suffix, "retries", "3", requestContext);
        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId, API_MANAGEMENT)));
        assertThat(objects(agentId)).contains("API_PROXY Orders_" + suffix + " v2 payload", "API_PROXY Invoices_" + suffix + " v1 deleted payload",
            "KEY_VALUE_MAP Settings_" + suffix + " v2 payload");
        assertThat(RunningProgram.jdbc().queryForObject("SELECT additional_data FROM tracked_object WHERE agent_id = ? AND name = ? AND next_version_id IS NULL",
            String.class, agentId, "Orders_" + suffix)).contains("/orders/v2");
    }

    @Test
    void apiManagementProxyKeepsItsOwnModelBesideAPolicyWhoseNameEndsWithTheProxyName() throws Exception {
        String agentId = agent("\"platform\":\"API_MANAGEMENT\",\"host\":\"127.0.0.1\",\"port\":" + CpiTenantContent.port()
            + ",\"protocol\":\"http\",\"username\":\"tester\",\"password\":\"secret\",\"additionalData\":\"{\\\"cloudPlatformType\\\":\\\"CLOUD_FOUNDRY\\\"}\"");
        String name = "Orders_" + UUID.randomUUID().toString().substring(0, 8);
        RunningProgram.bean(ApiProxyObjectClient.class).uploadApiProxy(RunningProgram.bean(RequestContextCreationService.class)
                .createRequestContext(RunningProgram.bean(AgentSearchService.class).getById(agentId)),
            apiProxy(name, "/orders", "APIProxy/Policy/Check" + name + ".xml", "<AssignMessage><name>Check</name></AssignMessage>"));

        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId, API_MANAGEMENT)));
        assertThat(objects(agentId)).contains("API_PROXY " + name + " v1 payload", "API_POLICY Check" + name + " v1 payload");
        assertThat(payload(latestId(agentId, name))).contains("<APIProxy><name>" + name + "</name>");
    }

    @Test
    void apiHubAgentStoresThePackagesOfItsFavouritesAndTheirApis() throws Exception {
        String agentId = agent("\"platform\":\"API_HUB\",\"username\":\"tester\",\"password\":\"secret\",\"additionalData\":\"{}\"");
        // saved with the hub's address (README): pointed at the stand-in
        RunningProgram.jdbc().update("UPDATE agent SET host = '127.0.0.1', port = ?, protocol = 'http' WHERE id = ?", CpiTenantContent.port(), agentId);

        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId)));
        assertThat(objects(agentId)).containsExactlyInAnyOrder("API_PACKAGE SAPS4HANACloud v1 payload", "API_PACKAGE SuccessFactorsFoundation v1 payload",
            "ODATA_API API_SALES_ORDER_SRV v1 payload", "REST_API CE_PRODUCT_0001 v1 payload", "ODATAV4_API CE_SALESORDER_0001 v1 payload",
            "SOAP_API SFSFCompoundEmployee v1 payload");

        RunningProgram.standIns().getApiHub().publishApi("SAPS4HANACloud", "API_SALES_ORDER_SRV", "1.0.1",
            "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\"><edmx:DataServices/></edmx:Edmx>");
        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId)));
        assertThat(objects(agentId)).containsExactlyInAnyOrder("API_PACKAGE SAPS4HANACloud v1 payload", "API_PACKAGE SuccessFactorsFoundation v1 payload",
            "ODATA_API API_SALES_ORDER_SRV v2 payload", "REST_API CE_PRODUCT_0001 v1 payload", "ODATAV4_API CE_SALESORDER_0001 v1 payload",
            "SOAP_API SFSFCompoundEmployee v1 payload");
        assertThat(RunningProgram.jdbc().queryForObject("SELECT version FROM tracked_object WHERE agent_id = ? AND name = 'API_SALES_ORDER_SRV'"
            + " AND next_version_id IS NULL", String.class, agentId)).isEqualTo("1.0.1");
    }

    @Test
    void cloudIntegrationAgentStoresTheResourcesOfItsIFlowsUnderThemAndVersionsEachOnItsOwn() throws Exception {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String packageId = "Res_" + suffix;
        String orders = "Orders_" + suffix;
        String invoices = "Invoices_" + suffix;
        CpiTenantContent.createPackage(packageId);
        CpiTenantContent.uploadIFlow(packageId, orders, iFlow(orders, "1", "src/main/resources/script/orders.groovy", "def orders() { 1 }",
            "src/main/resources/mapping/Orders.mmap", "<mapping source=\"Order\"/>"));
        CpiTenantContent.uploadIFlow(packageId, invoices, iFlow(invoices, "1", "src/main/resources/script/invoices.groovy", "def invoices() { 1 }"));
        String agentId = cpiAgent();

        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(synchronizePackage(agentId, packageId));
        assertThat(objects(agentId)).contains("SCRIPT " + orders + "|script/orders.groovy v1 payload", "MAPPING " + orders + "|mapping/Orders.mmap v1 payload",
            "SCRIPT " + invoices + "|script/invoices.groovy v1 payload");
        JsonNode resources = JSON.readTree(RunningProgram.get("/api/tracked-object/" + latestId(agentId, orders) + "/resources").body()).path("data");
        assertThat(resources.findValuesAsString("name")).containsExactlyInAnyOrder(orders + "|script/orders.groovy", orders + "|mapping/Orders.mmap");
        assertThat(payload(latestId(agentId, orders + "|script/orders.groovy"))).isEqualTo("def orders() { 1 }");

        tenant("PUT", "/api/v1/IntegrationDesigntimeArtifacts(Id='" + orders + "',Version='active')", "{\"ArtifactContent\":\"" + Base64.getEncoder().encodeToString(
            iFlow(orders, "1", "src/main/resources/script/orders.groovy", "def orders() { 2 }", "src/main/resources/mapping/Orders.mmap", "<mapping source=\"Order\"/>")) + "\"}");
        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(synchronizePackage(agentId, packageId));
        assertThat(objects(agentId)).contains("SCRIPT " + orders + "|script/orders.groovy v2 payload", "MAPPING " + orders + "|mapping/Orders.mmap v1 payload",
            "SCRIPT " + invoices + "|script/invoices.groovy v1 payload");
        assertThat(payload(latestId(agentId, orders + "|script/orders.groovy"))).isEqualTo("def orders() { 2 }");

        String processId = JSON.readTree(RunningProgram.post("/api/tracked-object/rename-resource", "{\"resourceTrackedObjectId\":\""
            + latestId(agentId, orders + "|script/orders.groovy") + "\",\"newName\":\"ordersV2\",\"skipInitialSynchronization\":true}").body()).path("data").asString();
        JsonNode process = null;
        for (int attempt = 0; attempt < 100 && (process == null || !process.path("finished").asBoolean()); attempt++) {
            Thread.sleep(200);
            process = JSON.readTree(RunningProgram.get("/api/tracked-object/rename-resource/result/" + processId).body()).path("data");
        }
        assertThat(process.path("stage").asString()).as(process.toString()).isEqualTo("RESOURCE_IS_RENAMED_SUCCESSFULLY");
        assertThat(new String(CpiTenantContent.bytes("/api/v1/IntegrationDesigntimeArtifacts(Id='" + orders + "',Version='active')/$value"),
            StandardCharsets.ISO_8859_1)).contains("src/main/resources/script/ordersV2.groovy").doesNotContain("script/orders.groovy");
    }

    @Test
    void cloudIntegrationIFlowDeletedOnTheTenantIsMarkedDeletedWithItsScriptAndIntegrationObject() throws Exception {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String packageId = "Del_" + suffix;
        String orders = "Orders_" + suffix;
        String invoices = "Invoices_" + suffix;
        CpiTenantContent.createPackage(packageId);
        CpiTenantContent.uploadIFlow(packageId, orders, iFlow(orders, "1", "src/main/resources/script/orders.groovy", "def orders() { 1 }"));
        CpiTenantContent.uploadIFlow(packageId, invoices, iFlow(invoices, "1", "src/main/resources/script/invoices.groovy", "def invoices() { 1 }"));
        String agentId = cpiAgent();
        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(synchronizePackage(agentId, packageId));

        tenant("DELETE", "/api/v1/IntegrationDesigntimeArtifacts(Id='" + orders + "',Version='active')", null);
        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(synchronizePackage(agentId, packageId));
        assertThat(objects(agentId)).contains("CPI_IFLOW " + orders + " v1 deleted payload", "SCRIPT " + orders + "|script/orders.groovy v1 deleted payload",
            "CPI_IFLOW " + invoices + " v1 payload", "SCRIPT " + invoices + "|script/invoices.groovy v1 payload");
        assertThat(RunningProgram.jdbc().queryForList("SELECT title || CASE WHEN deleted THEN ' deleted' ELSE '' END FROM integration_object"
            + " WHERE agent_id = ? AND object_type = 'IFLOW'", String.class, agentId)).containsExactlyInAnyOrder(orders + " deleted", invoices);
    }

    @Test
    void cloudIntegrationChangeOfAnIFlowWithUnderscoreLeavesTheScriptOfAnIFlowItsNameWouldMatch() throws Exception {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String packageId = "Like_" + suffix;
        String underscore = "U_x" + suffix;
        String other = "UXx" + suffix;
        CpiTenantContent.createPackage(packageId);
        CpiTenantContent.uploadIFlow(packageId, underscore, iFlow(underscore, "1", "src/main/resources/script/u.groovy", "def u() { 1 }"));
        CpiTenantContent.uploadIFlow(packageId, other, iFlow(other, "1", "src/main/resources/script/x.groovy", "def x() { 1 }"));
        String agentId = cpiAgent();
        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(synchronizePackage(agentId, packageId));

        tenant("PUT", "/api/v1/IntegrationDesigntimeArtifacts(Id='" + underscore + "',Version='active')", "{\"ArtifactContent\":\""
            + Base64.getEncoder().encodeToString(iFlow(underscore, "2", "src/main/resources/script/u.groovy", "def u() { 2 }")) + "\"}");
        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(synchronizePackage(agentId, packageId));
        assertThat(objects(agentId)).contains("SCRIPT " + underscore + "|script/u.groovy v2 payload", "SCRIPT " + other + "|script/x.groovy v1 payload");
    }

    @Test
    void cloudIntegrationAgentStoresEveryTypeOfItsPackages() throws Exception {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String packageId = "All_" + suffix;
        String packageRegId = CpiTenantContent.createPackage(packageId);
        String flow = "Flow_" + suffix;
        CpiTenantContent.uploadIFlow(packageId, flow, iFlow(flow, "1", "src/main/resources/parameters.prop", "receiver=https\\://a.example.com\n"));
        tenant("POST", "/itspaces/api/1.0/workspace/" + packageRegId + "/artifacts", "{\"type\":\"FunctionLibraries\",\"id\":\"Dates_" + suffix
            + "\",\"name\":\"Dates\",\"content\":\"" + Base64.getEncoder().encodeToString(CpiTenantContent.iFlow("Dates_" + suffix,
            "src/main/resources/Dates.fl", "<functionLibrary name=\"Dates\"/>", "src/main/java/com/example/Dates.java", "class Dates {}")) + "\"}");
        tenant("POST", "/itspaces/api/1.0/workspace/" + packageRegId + "/artifacts", "{\"type\":\"ImportedArchives\",\"id\":\"Libs_" + suffix
            + "\",\"name\":\"Libs\",\"content\":\"" + Base64.getEncoder().encodeToString(CpiTenantContent.iFlow("Libs_" + suffix,
            "src/main/resources/archive/commons.jar", "jar")) + "\"}");
        tenant("POST", "/itspaces/api/1.0/workspace/" + packageRegId + "/documents", "{\"type\":\"File\",\"name\":\"Guide_" + suffix
            + "\",\"fileName\":\"guide.txt\",\"content\":\"" + Base64.getEncoder().encodeToString("Read me".getBytes(StandardCharsets.UTF_8)) + "\"}");
        tenant("POST", "/itspaces/api/1.0/workspace/" + packageRegId + "/documents", "{\"type\":\"URL\",\"name\":\"Health_" + suffix
            + "\",\"additionalAttrs\":{\"url\":[\"http://127.0.0.1:" + RunningProgram.context().getEnvironment().getProperty("local.server.port") + "/health\"]}}");
        String agentId = cpiAgent();

        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(synchronizePackage(agentId, packageId));
        assertThat(objects(agentId)).contains("PACKAGE " + packageId + " v1 payload", "CPI_IFLOW " + flow + " v1 payload",
            "CPI_FUNCTION_LIBRARIES Dates_" + suffix + " v1 payload", "CPI_FUNC_LIB Dates_" + suffix + "|Dates.fl v1 payload",
            "CPI_FUNC_LIB Dates_" + suffix + "|com/example/Dates.java v1 payload", "CPI_IMPORTED_ARCHIVES Libs_" + suffix + " v1 payload",
            "CPI_IMPORTED_ARCHIVE Libs_" + suffix + "|archive/commons.jar v1 payload", "FILE_DOCUMENT Guide_" + suffix + " v1 payload",
            "URL_DOCUMENT Health_" + suffix + " v1 payload");
        assertThat(objects(agentId)).contains("CPI_IFLOW_CONFIGURATION " + flow + " iflow configuration v1 payload");
    }

    @Test
    void cloudIntegrationSynchronizationOfOnePackageEntirelyLeavesTheIFlowsOfTheOtherPackages() throws Exception {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String whole = "Whole_" + suffix;
        String other = "Other_" + suffix;
        CpiTenantContent.createPackage(whole);
        CpiTenantContent.createPackage(other);
        CpiTenantContent.uploadIFlow(whole, "Orders_" + suffix, iFlow("Orders_" + suffix, "1"));
        CpiTenantContent.uploadIFlow(other, "Invoices_" + suffix, iFlow("Invoices_" + suffix, "1"));
        String agentId = cpiAgent();
        String packages = "{\"trackedObjectsSynchronizationFilter\":{\"type\":\"cpi-filter\",\"objectTypeToObjectNamesMap\":{\"PACKAGE\":[\"" + whole + "\",\"" + other + "\"]}";
        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId, packages + "}}")));

        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId,
            packages + ",\"packageNamesToSynchronizeEntirely\":[\"" + whole + "\"]}}")));
        assertThat(objects(agentId)).contains("CPI_IFLOW Orders_" + suffix + " v1 payload", "CPI_IFLOW Invoices_" + suffix + " v1 payload");
    }

    /**
     * The synchronization of the agent's package alone (the tenant holds the packages of other
     * tests too), started as a user starts it and run from the step after the licence check.
     */
    private static CttSynchronizationResult synchronizePackage(String agentId, String packageId) throws Exception {
        return SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agentId,
            "{\"trackedObjectsSynchronizationFilter\":{\"type\":\"cpi-filter\",\"objectTypeToObjectNamesMap\":{\"PACKAGE\":[\"" + packageId + "\"]}}}"));
    }

    private static String latestId(String agentId, String name) {
        return RunningProgram.jdbc().queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND name = ? AND next_version_id IS NULL",
            String.class, agentId, name);
    }

    /**
     * The stored payload of the object as the program shows it.
     */
    private static String payload(String objectId) throws Exception {
        return JSON.readTree(RunningProgram.get("/api/tracked-object/" + objectId + "/payload-with-external-properties-values").body())
            .path("data").path("stringifiedPayload").asString();
    }

    /**
     * The latest version of each object of the agent: type, name, number of versions, whether it
     * is deleted and has a payload.
     */
    private static List<String> objects(String agentId) {
        return RunningProgram.jdbc().queryForList(OBJECTS, String.class, agentId);
    }

    /**
     * Creates the agent of the JSON members (a random system id is added) and returns its id.
     */
    private String agent(String members) throws Exception {
        String systemId = "SYNC_" + UUID.randomUUID().toString().substring(0, 8);
        HttpResponse<String> created = RunningProgram.post("/api/agent", "{\"systemId\":\"" + systemId + "\"," + members + "}");
        assertThat(created.statusCode()).as(created.body()).isEqualTo(200);
        String agentId = JSON.readTree(RunningProgram.get("/api/agent/system-id/" + systemId).body()).path("data").path("id").asString();
        agentIds.add(agentId);
        return agentId;
    }

    /**
     * Creates a Cloud Integration agent of the tenant stand-in and returns its id.
     */
    private String cpiAgent() throws Exception {
        return agent("\"platform\":\"CPI\",\"host\":\"127.0.0.1\",\"port\":" + CpiTenantContent.port() + ",\"protocol\":\"http\","
            + "\"username\":\"tester\",\"password\":\"secret\",\"additionalData\":\"{\\\"cloudPlatformType\\\":\\\"CLOUD_FOUNDRY\\\","
            + "\\\"clientId\\\":\\\"cid\\\",\\\"clientSecret\\\":\\\"csecret\\\",\\\"authenticationType\\\":\\\"BASIC\\\"}\"");
    }

    private static void tenant(String method, String path, String json) throws Exception {
        HttpResponse<String> answer = CpiTenantContent.call(method, path, json);
        assertThat(answer.statusCode()).as(answer.body()).isLessThan(300);
    }

    /**
     * An iFlow zip whose start event carries the mark.
     */
    private static byte[] iFlow(String id, String mark) throws IOException {
        return CpiTenantContent.iFlow(id, "src/main/resources/scenarioflows/integrationflow/" + id + ".iflw",
            "<bpmn2:definitions xmlns:bpmn2=\"bpmn\"><bpmn2:startEvent id=\"StartEvent_" + mark + "\"/><bpmn2:endEvent id=\"EndEvent_1\"/></bpmn2:definitions>");
    }

    /**
     * An iFlow zip whose start event carries the mark, with the given resource entries.
     */
    private static byte[] iFlow(String id, String mark, String... resourceNamesAndContents) throws IOException {
        List<String> entries = new ArrayList<>(List.of("src/main/resources/scenarioflows/integrationflow/" + id + ".iflw",
            "<bpmn2:definitions xmlns:bpmn2=\"bpmn\"><bpmn2:startEvent id=\"StartEvent_" + mark + "\"/><bpmn2:endEvent id=\"EndEvent_1\"/></bpmn2:definitions>"));
        entries.addAll(List.of(resourceNamesAndContents));
        return CpiTenantContent.iFlow(id, entries.toArray(String[]::new));
    }

    /**
     * An API proxy zip in the transport format: the given entries first, then the proxy, its proxy
     * and target end point and a policy.
     */
    private static byte[] apiProxy(String name, String basePath, String... namesAndContentsFirst) throws IOException {
        Map<String, String> files = Map.of(
            "APIProxy/" + name + ".xml", "<APIProxy><name>" + name + "</name><title>" + name + "</title><version>1</version></APIProxy>",
            "APIProxy/APIProxyEndPoint/default.xml", "<ProxyEndPoint><base_path>" + basePath + "</base_path></ProxyEndPoint>",
            "APIProxy/APITargetEndPoint/default.xml", "<TargetEndPoint><url>https://backend.example.com" + basePath + "</url></TargetEndPoint>",
            "APIProxy/Policy/Quota.xml", "<Quota><allow>100</allow></Quota>");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContentsFirst.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContentsFirst[i]));
                zip.write(namesAndContentsFirst[i + 1].getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
