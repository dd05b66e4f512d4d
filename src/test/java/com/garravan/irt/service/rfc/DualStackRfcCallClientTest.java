package com.garravan.irt.service.rfc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.commons.xi.XiMessage;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.CpiTenantContent;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.pro.integration.jco.dto.AbapMessageEntry;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackResponse;
import com.garravan.irt.util.cipher.GarravanCipher;
import com.sap.conn.jco.JCoDestinationManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.jco.IntegrationEngineStandIn;
import standin.jco.RfcStandInSystem;
import tools.jackson.databind.json.JsonMapper;

/**
 * Runs DualStackRfcCallClient against the stand-in ABAP system of stubs/ on this machine, reached
 * through a JCo destination file, and the program's DualStackRfcProxyClient against the RFC proxy
 * iFlow of the tenant stand-in, which calls that system through the same destination.
 */
class DualStackRfcCallClientTest {

    private static final String XI_MESSAGE = """
        content-type:multipart/related; boundary=SAP_boundary;

        --SAP_boundary
        content-type:text/xml

        <SOAP:Envelope xmlns:SOAP="http://schemas.xmlsoap.org/soap/envelope/" xmlns:SAP="http://sap.com/xi/XI/Message/30"><SOAP:Header><SAP:Main><SAP:MessageId>m-2</SAP:MessageId><SAP:Sender><SAP:Service>ERP</SAP:Service></SAP:Sender><SAP:Interface namespace="urn:orders">SI_Order_Out</SAP:Interface></SAP:Main></SOAP:Header></SOAP:Envelope>
        --SAP_boundary
        content-id:<payload-1>

        <order>42</order>
        --SAP_boundary--
        """;

    // the message with a binary (PNG) attachment
    private static final byte[] XI_MESSAGE_WITH_ATTACHMENT = XI_MESSAGE.replace("--SAP_boundary--",
        "--SAP_boundary\ncontent-id:<logo>\n\n\u0089PNG\r\n\u001a\n\u00ff\n--SAP_boundary--").getBytes(StandardCharsets.ISO_8859_1);

    private RfcStandInSystem abapSystem;
    private DualStackRfcCallClient client;
    private DualStackRfcContext context;

    @BeforeEach
    void startAbapStandIn(@TempDir Path destinations) throws IOException {
        Files.writeString(destinations.resolve("PI_DUAL_STACK.jcoDestination"), """
            jco.client.ashost=localhost
            jco.client.sysnr=00
            jco.client.user=rfc-user
            jco.client.passwd=rfc-password
            """);
        System.setProperty(JCoDestinationManager.DESTINATIONS_DIR_PROPERTY, destinations.toString());

        abapSystem = RfcStandInSystem.start("localhost", "00");
        abapSystem.addUser("rfc-user", "rfc-password");
        IntegrationEngineStandIn engine = new IntegrationEngineStandIn().installOn(abapSystem);
        engine.addMessage(message("m-1", "20240101100000.0000000", "ERP", "r-1"));
        engine.addMessage(message("m-2", "20240101110000.0000000", "ERP", "r-2"));
        engine.addMessage(message("m-3", "20240101120000.0000000", "CRM", "r-3"));
        engine.addMessageVersion("m-2", "CENTRAL", 1, XI_MESSAGE.getBytes(StandardCharsets.UTF_8));
        engine.addMessageVersion("m-2", "CENTRAL", 2, XI_MESSAGE_WITH_ATTACHMENT);

        client = new DualStackRfcCallClient(JsonMapper.builder().build());
        context = new DualStackRfcContext("PI_DUAL_STACK", null, null);
    }

    @AfterEach
    void stopAbapStandIn() {
        abapSystem.stop();
        System.clearProperty(JCoDestinationManager.DESTINATIONS_DIR_PROPERTY);
    }

    @Test
    void listsAndReadsMessagesStoredInTheStandIn() {
        client.testDualStackPing(context);

        MessageHeaderID sender = MessageHeaderID.builder().senderComponentID("ERP").interfaceName("SI_Order_Out").build();
        GetMessagesFromDualStackResponse listed = client.requestMessagesFromDualStack(
            context, sender, "20240101000000.0000000", "20240101235959.0000000", 10);
        assertThat(listed.getMessageEntries()).extracting(AbapMessageEntry::getMessageId).containsExactly("m-2", "m-1");
        assertThat(listed.getDateFilterRightBound()).isEqualTo("20240101100000.0000000");

        GetMessagesFromDualStackResponse referenced = client.requestMessagesFromDualStackByReferenceMessageId(context, "r-3");
        assertThat(referenced.getMessageEntries()).extracting(AbapMessageEntry::getSenderService).containsExactly("CRM");

        XiMessage xiMessage = client.getXiMessage(context, "m-2", "CENTRAL", 1);
        assertThat(xiMessage.getOriginalPayload()).isEqualTo(XI_MESSAGE.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readsAMessageWithABinaryAttachmentUnchangedThroughTheRfcProxyIFlowOfACpiAgent() {
        if (System.getProperty(GarravanCipher.SECRET_PROPERTY) == null && System.getenv(GarravanCipher.SECRET_ENVIRONMENT_VARIABLE) == null) {
            System.setProperty(GarravanCipher.SECRET_PROPERTY, "rfc-test-secret");
        }
        Agent cpiAgent = new Agent();
        cpiAgent.setId(UUID.randomUUID().toString());
        cpiAgent.setPlatform(Platform.CPI);
        cpiAgent.setProtocol(Protocol.http);
        cpiAgent.setHost("127.0.0.1");
        cpiAgent.setPort(CpiTenantContent.port());
        cpiAgent.setUsername(CpiTenantContent.USER);
        cpiAgent.setPassword(GarravanCipher.create().encrypt(CpiTenantContent.PASSWORD));
        cpiAgent.setAdditionalData("{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"authenticationType\":\"BASIC\",\"messageProcessingHost\":\"127.0.0.1\"}");

        XiMessage xiMessage = RunningProgram.bean(DualStackRfcProxyClient.class)
            .getXiMessage(new DualStackRfcContext("PI_DUAL_STACK", null, cpiAgent), "m-2", "CENTRAL", 2);
        assertThat(xiMessage.getOriginalPayload()).isEqualTo(XI_MESSAGE_WITH_ATTACHMENT);
    }

    @Test
    void reportsAnUnreachableSystem() {
        abapSystem.stop();
        assertThatThrownBy(() -> client.testDualStackPing(context))
            .isInstanceOf(ApplicationException.class)
            .hasRootCauseMessage("Partner localhost/00 not reached");
    }

    private static Map<String, String> message(String id, String timestamp, String senderService, String referenceId) {
        return Map.of(
            "MSGGUID", id, "PID", "CENTRAL", "EXETIMEST", timestamp, "MSGSTATE", "003",
            "OB_SYSTEM", senderService, "OB_NAME", "SI_Order_Out", "OB_NS", "urn:orders",
            "VERS", "1", IntegrationEngineStandIn.REFERENCE_ID, referenceId
        );
    }
}
