/*
 * Tests DocumentHelper's static payload type detection and order number extraction on small inline
 * payloads. The first test walks through every FileType, including leading whitespace and empty
 * input; the second shows the number is read only from XML with a non-empty path, that the boolean
 * controls whether letters are kept, and that the result is capped in length.
 */
package com.garravan.commons;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.diff.core.enumeration.FileType;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Payload type detection and order number extraction, as message recording and comparison use
 * them.
 */
class DocumentHelperTest {

    @Test
    void identifiesEachPayloadType() {
        // Leading spaces before the root element still count as XML.
        assertThat(DocumentHelper.identifyFileType("  <order><id>1</id></order>".getBytes(StandardCharsets.UTF_8))).isEqualTo(FileType.XML);
        assertThat(DocumentHelper.identifyFileType("{\"id\": 1}".getBytes(StandardCharsets.UTF_8))).isEqualTo(FileType.JSON);
        // A bare number is valid JSON, yet it is expected to be TEXT, as is the empty array on the
        // next line.
        assertThat(DocumentHelper.identifyFileType("42".getBytes(StandardCharsets.UTF_8))).isEqualTo(FileType.TEXT);
        assertThat(DocumentHelper.identifyFileType(new byte[0])).isEqualTo(FileType.TEXT);
        // An EDIFACT interchange opening with the UNA service string advice and a UNB header,
        // segments ending in apostrophes.
        String edifact = "UNA:+.? 'UNB+UNOC:3+SENDER:14+RECEIVER:14+200101:1000+1'UNH+1+ORDERS:D:96A:UN'BGM+220+PO1+9'UNT+3+1'UNZ+1+1'";
        assertThat(DocumentHelper.identifyFileType(edifact.getBytes(StandardCharsets.UTF_8))).isEqualTo(FileType.EDIFACT);
        // An X12 interchange starting with the fixed-width ISA segment and using ~ as segment
        // terminator.
        String x12 = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *200101*1000*U*00401*000000001*0*P*>~"
            + "GS*PO*SENDER*RECEIVER*20200101*1000*1*X*004010~ST*850*0001~BEG*00*SA*PO1**20200101~SE*3*0001~GE*1*1~IEA*1*000000001~";
        assertThat(DocumentHelper.identifyFileType(x12.getBytes(StandardCharsets.UTF_8))).isEqualTo(FileType.X12);
    }

    @Test
    void fetchesOrderNumberFromXmlOnlyAndCapsItsLength() {
        byte[] xml = "<order><number>PO-4711</number></order>".getBytes(StandardCharsets.UTF_8);
        // With true the letters stay and only the hyphen goes, PO-4711 giving PO4711; with false
        // on the next line only the digits remain, giving 4711.
        assertThat(DocumentHelper.fetchOrderNumberFromPayload(xml, FileType.XML, "/order/number", "none", true)).isEqualTo("PO4711");
        assertThat(DocumentHelper.fetchOrderNumberFromPayload(xml, FileType.XML, "/order/number", "none", false)).isEqualTo("4711");
        // The same XML bytes declared as JSON give the default "none", since only XML payloads are
        // searched.
        assertThat(DocumentHelper.fetchOrderNumberFromPayload(xml, FileType.JSON, "/order/number", "none", true)).isEqualTo("none");
        assertThat(DocumentHelper.fetchOrderNumberFromPayload(xml, FileType.XML, "", "none", true)).isEqualTo("none");

        byte[] longNumber = ("<order><number>" + "A".repeat(60) + "</number></order>").getBytes(StandardCharsets.UTF_8);
        // A 60-character number is cut to 50 characters.
        assertThat(DocumentHelper.fetchOrderNumberFromPayload(longNumber, FileType.XML, "/order/number", "none", true)).hasSize(50);
    }
}
