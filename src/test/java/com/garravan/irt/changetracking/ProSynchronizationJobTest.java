package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The synchronization of a PRO agent's objects against the PI stand-in, run behind the licence
 * check (SynchronizationBehindLicenceCheck): the directory and repository objects are stored with
 * versions and payloads, a change activated on the system becomes a new version, and the
 * integrated configurations become PI/PO integration objects.
 */
class ProSynchronizationJobTest {

    private static final String ORGANIZATION_ID = RunningProgram.SEEDED_ORGANIZATION_ID;
    private static final JsonMapper JSON = JsonMapper.builder().build();
    private static final Set<TrackedObjectType> OBJECT_TYPES = new LinkedHashSet<>(List.of(
        TrackedObjectType.CHANNEL, TrackedObjectType.ICO, TrackedObjectType.SERVICE_INTERFACE, TrackedObjectType.MESSAGE_TYPE
    ));

    private static Agent agent;
    private static Agent agentWithWrongPassword;

    @BeforeAll
    static void storeAgentsOfThePiSystem() {
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "pro-synchronization-test-secret");
        }
        int port = RunningProgram.standIns().getPi().port();
        agent = storeAgent(port, "changeit");
        agentWithWrongPassword = storeAgent(port, "wrong");
    }

    private static Agent storeAgent(int port, String password) {
        Agent agent = new Agent();
        agent.setOrganizationId(ORGANIZATION_ID);
        agent.setSystemId("PS_" + UUID.randomUUID().toString().substring(0, 8));
        agent.setPlatform(Platform.PRO);
        agent.setHost("127.0.0.1");
        agent.setPort(port);
        agent.setProtocol(Protocol.http);
        agent.setUsername("PIUSER");
        agent.setPassword(GarravanCipher.create().encrypt(password));
        agent.setAdditionalData("{\"jmsPort\":" + port + "}");
        RunningProgram.bean(AgentDao.class).insert(agent, false);
        return agent;
    }

    @AfterAll
    static void removeData() {
        for (Agent agent : List.of(agent, agentWithWrongPassword)) {
            removeData(agent);
        }
    }

    private static void removeData(Agent agent) {
        RunningProgram.jdbc().update("DELETE FROM pro_integration_object_data WHERE integration_object_id IN (SELECT id FROM integration_object WHERE agent_id = ?)", agent.getId());
        RunningProgram.jdbc().update("DELETE FROM integration_object WHERE agent_id = ?", agent.getId());
        RunningProgram.jdbc().update("DELETE FROM blob_store_entry WHERE id IN (SELECT payload_id FROM tracked_object WHERE agent_id = ?)", agent.getId());
        RunningProgram.jdbc().update("DELETE FROM tracked_object_to_tracked_object_link WHERE parent_id IN (SELECT id FROM tracked_object WHERE agent_id = ?)", agent.getId());
        RunningProgram.jdbc().update("DELETE FROM tracked_object WHERE agent_id = ?", agent.getId());
        RunningProgram.jdbc().update("DELETE FROM agent WHERE id = ?", agent.getId());
    }

    @Test
    void directoryAndRepositoryObjectsAreStoredWithVersionsAndTheConfigurationsBecomeIntegrationObjects() throws Exception {
        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(synchronizeBehindTheLicenceCheck(agent, OBJECT_TYPES));

        assertThat(latestNames(TrackedObjectType.CHANNEL)).containsExactlyInAnyOrder("|BS_SHOP|CC_SOAP_Sender", "|BS_ERP|CC_IDoc_Receiver", "|BS_WMS|CC_SOAP_Receiver");
        assertThat(latestNames(TrackedObjectType.ICO))
            .containsExactlyInAnyOrder("|BS_SHOP|SI_Order_Out|urn:acme:orders||", "|*|SI_Invoice_Out|urn:acme:invoices||");
        String swcv = "4a7b1c209d3e11e6a1b2000000000002";
        assertThat(latestNames(TrackedObjectType.SERVICE_INTERFACE)).containsExactly("SI_Order_Out|urn:acme:orders|" + swcv);
        assertThat(latestNames(TrackedObjectType.MESSAGE_TYPE)).containsExactly("MT_Order|urn:acme:orders|" + swcv);
        // the operation of the service interface is its child
        assertThat(latestNames(TrackedObjectType.OPERATION)).containsExactly("SI_Order_Out");
        assertThat(payload("SI_Order_Out|urn:acme:orders|" + swcv)).contains("<operation name=\"SI_Order_Out\"");
        assertThat(RunningProgram.jdbc().queryForObject("SELECT external_version_id FROM tracked_object WHERE agent_id = ? AND object_type = 'SERVICE_INTERFACE'",
            String.class, agent.getId())).hasSize(32);
        assertThat(payload("|BS_ERP|CC_IDoc_Receiver")).contains("IDoc_AAE");

        // the integrated configurations are the PI/PO integration objects, a wildcard sender one marked so
        Map<String, JsonNode> icos = new HashMap<>();
        RunningProgram.jdbc().query("SELECT i.title, p.additional_data FROM integration_object i JOIN pro_integration_object_data p ON p.id = i.pro_object_data_id "
                + "WHERE i.agent_id = ? AND i.object_type = 'ICO' AND NOT i.deleted", rs -> {
            icos.put(rs.getString(1), JSON.readTree(rs.getString(2)));
        }, agent.getId());
        assertThat(icos.keySet()).containsExactlyInAnyOrder("|BS_SHOP|SI_Order_Out|urn:acme:orders||", "|*|SI_Invoice_Out|urn:acme:invoices||");
        JsonNode orders = icos.get("|BS_SHOP|SI_Order_Out|urn:acme:orders||");
        assertThat(orders.path("senderChannel").path("channelID").path("channelID").asString()).isEqualTo("CC_SOAP_Sender");
        assertThat(orders.path("wildcard").asBoolean()).isFalse();
        // its channels carry the tracked objects the migration reads them from
        assertThat(orders.path("senderChannel").path("trackedObjectId").asString()).isEqualTo(latestId("|BS_SHOP|CC_SOAP_Sender"));
        assertThat(orders.path("receiverChannels").valueStream().map(channel -> channel.path("trackedObjectId").asString()).toList())
            .containsExactlyInAnyOrder(latestId("|BS_ERP|CC_IDoc_Receiver"), latestId("|BS_WMS|CC_SOAP_Receiver"));
        assertThat(orders.path("trackedObjectId").asString()).isEqualTo(RunningProgram.jdbc().queryForObject(
            "SELECT id FROM tracked_object WHERE agent_id = ? AND name = ?", String.class, agent.getId(), "|BS_SHOP|SI_Order_Out|urn:acme:orders||"));
        assertThat(icos.get("|*|SI_Invoice_Out|urn:acme:invoices||").path("wildcardSide").asString()).isEqualTo("SENDER");
        // the PI agent's objects as the migration overview lists them: with their object data and header, no bridge child
        IntegrationObjectFilter filter = new IntegrationObjectFilter(ORGANIZATION_ID, agent.getId());
        filter.setCountOfObjectsOnPage(0);
        filter.setCountOfSkippedObjects(0);
        filter.setDeleted(false);
        filter.setObjectTypes(List.of(IntegrationObjectType.ICO, IntegrationObjectType.RECEIVER_DETERMINATION));
        assertThat(RunningProgram.bean(IntegrationObjectSearchService.class).getIntegrationObjectsByFilter(filter).getIntegrationObjects())
            .hasSize(2)
            .noneMatch(IntegrationObject::checkIfProObjectIsBridgeChild)
            // the header the test objects and test cases are found by is read back with the object
            .allSatisfy(integrationObject -> assertThat(integrationObject.getProIntegrationObjectData().getHash()).isEqualTo(integrationObject.getHash()));

        // a change list on the system changes the receiver channel; the next run stores its new version only
        String changeListId = directory("ChangeList", "<bas:ChangeListCreateRequest><ChangeList><Name>IDoc port</Name></ChangeList></bas:ChangeListCreateRequest>",
            "<ChangeListID>(\\w+)</ChangeListID>");
        directory("CommunicationChannel", "<bas:CommunicationChannelChangeRequest><ChangeListID>" + changeListId + "</ChangeListID><CommunicationChannel>"
            + "<CommunicationChannelID><PartyID></PartyID><ComponentID>BS_ERP</ComponentID><ChannelID>CC_IDoc_Receiver</ChannelID></CommunicationChannelID>"
            + "<AdapterMetadata><Name>IDoc_AAE</Name><Namespace>http://sap.com/xi/XI/System</Namespace></AdapterMetadata><Direction>Receiver</Direction>"
            + "<MessageProtocol>ERP port 2</MessageProtocol><ModuleProcess><ProcessStep><ModuleName>CallSapAdapter</ModuleName><ModuleType>L</ModuleType>"
            + "<ParameterGroupID>0</ParameterGroupID></ProcessStep></ModuleProcess></CommunicationChannel></bas:CommunicationChannelChangeRequest>", "(ObjectModifyID)");
        directory("ChangeList", "<bas:ChangeListActivateRequest><ChangeListID>" + changeListId + "</ChangeListID></bas:ChangeListActivateRequest>", "(activated)");

        SynchronizationBehindLicenceCheck.assertNoObjectTypeFailed(synchronizeBehindTheLicenceCheck(agent, OBJECT_TYPES));

        assertThat(countVersions("|BS_ERP|CC_IDoc_Receiver")).isEqualTo(2);
        assertThat(payload("|BS_ERP|CC_IDoc_Receiver")).contains("ERP port 2");
        assertThat(countVersions("|BS_SHOP|CC_SOAP_Sender")).isEqualTo(1);
        assertThat(countVersions("SI_Order_Out|urn:acme:orders|" + swcv)).isEqualTo(1);
        // the integration objects updated by the second run keep their object data
        assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM integration_object WHERE agent_id = ? AND object_type = 'ICO' AND pro_object_data_id IS NOT NULL",
            Integer.class, agent.getId())).isEqualTo(2);
    }

    @Test
    void typesTheSystemRefusesToListEndFailedAndStoreNothing() throws Exception {
        String synchronizationId = synchronizeBehindTheLicenceCheck(agentWithWrongPassword, Set.of(TrackedObjectType.CHANNEL, TrackedObjectType.SERVICE_INTERFACE))
            .getSynchronizationResultId();

        JsonNode result = data(RunningProgram.get("/api/ctt/agent/" + agentWithWrongPassword.getId() + "/sync/" + synchronizationId));
        assertThat(result.path("warnings").toString())
            .contains("Synchronization of Communication Channel objects failed")
            .contains("Synchronization of Service Interface objects failed")
            .contains("401");
        assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM tracked_object WHERE agent_id = ?", Integer.class, agentWithWrongPassword.getId())).isZero();
        assertThat(RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM integration_object WHERE agent_id = ?", Integer.class, agentWithWrongPassword.getId())).isZero();
    }

    /**
     * The synchronization of the directory and repository types, refused by the licence check and
     * run from the step after it.
     */
    private static CttSynchronizationResult synchronizeBehindTheLicenceCheck(Agent agent, Set<TrackedObjectType> types) throws Exception {
        return SynchronizationBehindLicenceCheck.runAfterLicenceCheck(SynchronizationBehindLicenceCheck.start(agent.getId(),
            "{\"registryTypes\":[\"INTEGRATION_DIRECTORY\",\"REPOSITORY\"],\"objectTypes\":" + JSON.writeValueAsString(types) + "}"));
    }

    private static List<String> latestNames(TrackedObjectType objectType) {
        return RunningProgram.jdbc().queryForList("SELECT name FROM tracked_object WHERE agent_id = ? AND object_type = ? AND next_version_id IS NULL AND NOT deleted",
            String.class, agent.getId(), objectType.name());
    }

    private static String latestId(String name) {
        return RunningProgram.jdbc().queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND name = ? AND next_version_id IS NULL",
            String.class, agent.getId(), name);
    }

    private static int countVersions(String name) {
        return RunningProgram.jdbc().queryForObject("SELECT COUNT(*) FROM tracked_object WHERE agent_id = ? AND name LIKE ?", Integer.class, agent.getId(), name);
    }

    /**
     * The payload of the latest version of the named object.
     */
    private static String payload(String name) {
        String payloadId = RunningProgram.jdbc().queryForObject("SELECT payload_id FROM tracked_object WHERE agent_id = ? AND name = ? AND next_version_id IS NULL",
            String.class, agent.getId(), name);
        return new String(RunningProgram.bean(BlobStoreEntryDao.class).getById(payloadId, false).getDecompressedPayload(), StandardCharsets.UTF_8);
    }

    /**
     * Calls a directory service of the PI stand-in as PIUSER and returns the first group of the
     * pattern in its answer.
     */
    private static String directory(String service, String operation, String expected) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + RunningProgram.standIns().getPi().port() + "/" + service + "InService/" + service + "InImplBean"))
            .header("Content-Type", "text/xml")
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("PIUSER:changeit".getBytes(StandardCharsets.UTF_8)))
            .POST(HttpRequest.BodyPublishers.ofString("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bas=\"http://sap.com/xi/BASIS\">"
                + "<soapenv:Body>" + operation + "</soapenv:Body></soapenv:Envelope>"))
            .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        Matcher matcher = Pattern.compile(expected).matcher(response.body());
        assertThat(matcher.find()).as(response.body()).isTrue();
        return matcher.group(1);
    }

    private static JsonNode data(HttpResponse<String> response) {
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return JSON.readTree(response.body()).path("data");
    }
}
