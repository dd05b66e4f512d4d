/*
 * Tests DualStackRfcCallClient end to end over JCo. Each test writes a destination file into a
 * temporary directory and points JCoDestinationManager at it through a system property. It then
 * starts an RfcStandInSystem with one user and three stored messages, one of which also has a full
 * multipart message version. The first test pings, lists by sender and time window, looks up by
 * reference id and reads the stored bytes back; the second stops the system first and expects the
 * ping to fail. Teardown stops the system and clears the property so later tests do not inherit
 * the directory.
 */
package com.garravan.irt.service.rfc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.commons.xi.XiMessage;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.pro.integration.jco.dto.AbapMessageEntry;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackResponse;
import com.sap.conn.jco.JCoDestinationManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.jco.IntegrationEngineStandIn;
import standin.jco.RfcStandInSystem;
import tools.jackson.databind.json.JsonMapper;

/**
 * Runs DualStackRfcCallClient against the stand-in ABAP system of stubs/ on this machine, reached
 * through a JCo destination file.
 */
class DualStackRfcCallClientTest {

    /**
     * Stored as version 1 of m-2 and compared byte for byte with getOriginalPayload, so the text
     * block's indentation stripping and trailing newline are part of the expected value.
     */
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

    /**
     * Recreated for each test in startAbapStandIn and stopped in stopAbapStandIn;
     * reportsAnUnreachableSystem stops it early, so stop runs twice in that test.
     */
    private RfcStandInSystem abapSystem;
    private DualStackRfcCallClient client;
    /**
     * Names only the destination PI_DUAL_STACK; the other two arguments are null.
     */
    private DualStackRfcContext context;

    @BeforeEach
    void startAbapStandIn(@TempDir Path destinations) throws IOException {
        // The file name must be the destination name given to DualStackRfcContext below plus the
        // .jcoDestination ending, because JCo's file lookup derives it that way.
        Files.writeString(destinations.resolve("PI_DUAL_STACK.jcoDestination"), """
            jco.client.ashost=localhost
            jco.client.sysnr=00
            jco.client.user=rfc-user
            jco.client.passwd=rfc-password
            """);
        // A JVM-wide property set before any destination lookup, which is why teardown clears it
        // again.
        System.setProperty(JCoDestinationManager.DESTINATIONS_DIR_PROPERTY, destinations.toString());

        // Host and system number must match ashost and sysnr in the destination file, and the user
        // added next must match its user and passwd.
        abapSystem = RfcStandInSystem.start("localhost", "00");
        abapSystem.addUser("rfc-user", "rfc-password");
        IntegrationEngineStandIn engine = new IntegrationEngineStandIn().installOn(abapSystem);
        // m-1 and m-2 share sender ERP at different times, and m-3 comes from CRM; each has its
        // own reference id, r-1 to r-3.
        engine.addMessage(message("m-1", "20240101100000.0000000", "ERP", "r-1"));
        engine.addMessage(message("m-2", "20240101110000.0000000", "ERP", "r-2"));
        engine.addMessage(message("m-3", "20240101120000.0000000", "CRM", "r-3"));
        // Only m-2 gets a stored version, under the PID CENTRAL and version 1 that getXiMessage
        // asks for below.
        engine.addMessageVersion("m-2", "CENTRAL", 1, XI_MESSAGE.getBytes(StandardCharsets.UTF_8));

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
        // Pinging first makes a wrong destination or logon fail here rather than in the listing.
        client.testDualStackPing(context);

        MessageHeaderID sender = MessageHeaderID.builder().senderComponentID("ERP").interfaceName("SI_Order_Out").build();
        // The window spans the day of all three timestamps and allows up to 10 entries; the ERP
        // sender filter drops m-3.
        GetMessagesFromDualStackResponse listed = client.requestMessagesFromDualStack(
            context, sender, "20240101000000.0000000", "20240101235959.0000000", 10);
        // Newest first: m-2 has the later timestamp of the two ERP messages.
        assertThat(listed.getMessageEntries()).extracting(AbapMessageEntry::getMessageId).containsExactly("m-2", "m-1");
        // The right bound is m-1's timestamp, the oldest entry returned, not the upper bound that
        // was requested.
        assertThat(listed.getDateFilterRightBound()).isEqualTo("20240101100000.0000000");

        // r-3 belongs only to m-3, so a single entry with sender service CRM comes back.
        GetMessagesFromDualStackResponse referenced = client.requestMessagesFromDualStackByReferenceMessageId(context, "r-3");
        assertThat(referenced.getMessageEntries()).extracting(AbapMessageEntry::getSenderService).containsExactly("CRM");

        XiMessage xiMessage = client.getXiMessage(context, "m-2", "CENTRAL", 1);
        assertThat(xiMessage.getOriginalPayload()).isEqualTo(XI_MESSAGE.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportsAnUnreachableSystem() {
        abapSystem.stop();
        // The JCo failure is expected wrapped in ApplicationException, with the root cause naming
        // the host and system number from the destination file.
        assertThatThrownBy(() -> client.testDualStackPing(context))
            .isInstanceOf(ApplicationException.class)
            .hasRootCauseMessage("Partner localhost/00 not reached");
    }

    private static Map<String, String> message(String id, String timestamp, String senderService, String referenceId) {
        // Only id, timestamp, sender service and reference id vary; PID, state, interface,
        // namespace and version are the same for every row. Map.of rejects null values, so none of
        // the arguments may be null.
        return Map.of(
            "MSGGUID", id, "PID", "CENTRAL", "EXETIMEST", timestamp, "MSGSTATE", "003",
            "OB_SYSTEM", senderService, "OB_NAME", "SI_Order_Out", "OB_NS", "urn:orders",
            "VERS", "1", IntegrationEngineStandIn.REFERENCE_ID, referenceId
        );
    }
}
