/*
 * Splits a raw multipart XI message into metadata/body pairs. The bytes are decoded as IBM437, the
 * boundary is taken from the content-type header, and the text is split on "--" plus the boundary.
 * Parts that carry a content-id are stored by id. A part whose XML links to another part with an
 * SAP:Payload cid reference counts as metadata for that body. Each pair becomes an XiMessageData
 * whose header fields come from the metadata XML via Jackson's XmlMapper. Without such links, the
 * first part is taken as metadata and its body is found separately. The constructor parses and
 * then derives the encoding from the first body; any parse failure surfaces as
 * IllegalArgumentException.
 */
package com.garravan.commons.xi;

import com.garravan.commons.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.dataformat.xml.XmlMapper;

@Getter
public class XiMessage {

    private static final String DEFAULT_ENCODING = "IBM437";

    /**
     * Case-sensitive: it needs a lowercase header with no space after the colon and a ';' right
     * after the boundary. For example, "content-type:multipart/related; boundary=abc-1;" gives
     * "abc-1".
     */
    private static final Pattern BOUNDARY_REGEX = Pattern.compile("content-type:multipart/(?>related|mixed|form-data);\\s*boundary=([A-Za-z0-9-_]+);");

    /**
     * Angle brackets are optional and excluded from the group, so "Content-ID: <p1@x>" yields
     * "p1@x", the same form as a cid reference.
     */
    private static final Pattern PAYLOAD_ID_REGEX = Pattern.compile("\\bcontent-id\\b\\s*:\\s*<?([^<>\\s]*)>?", Pattern.CASE_INSENSITIVE);

    private static final Pattern PAYLOAD_ID_LINK_REGEX = Pattern.compile("<SAP:Payload xlink:href=(?:'|\")cid:([^\"']*)(?:'|\")", Pattern.CASE_INSENSITIVE);

    /**
     * Without DOTALL, the lazy wildcards do not cross line breaks, so the href, the Type element
     * and the closing tag must all sit on one line to match.
     */
    private static final Pattern PAYLOAD_LINK_AND_TYPE_REGEX = Pattern.compile("<sap:Payload [^>]*?xlink:href=(?:'|\")cid:([^\"']*)(?:'|\").*?<sap:Type>(\\w+)</sap:Type>.*?</sap:Payload>",
            Pattern.CASE_INSENSITIVE);

    private final byte[] originalPayload;
    private final String encoding;

    private String boundary;
    private List<XiMessageData> xiMessageDataList = new ArrayList<>();

    /**
     * The field is set before parsing because parseXiMessage and findMainPayloadBytes read it.
     * Parsing must finish before the encoding is derived from the first body.
     */
    public XiMessage(byte[] xiMessagePayload) {
        this.originalPayload = xiMessagePayload;
        parseXiMessage();
        this.encoding = Utils.determineEncoding(getFirstXiMessageData().getBody());
    }

    /**
     * After a successful construction the list is never empty, because both parse paths add at
     * least one entry.
     */
    public XiMessageData getFirstXiMessageData() {
        if (CollectionUtils.isEmpty(this.xiMessageDataList)) {
            throw new RuntimeException("xiMessageDataList is empty");
        }
        return this.xiMessageDataList.get(0);
    }

    private void parseXiMessage() {
        try {
            // IBM437 is a single-byte charset, so string indices match byte offsets in the original payload
            String stringifiedXiPayload = new String(originalPayload, DEFAULT_ENCODING);

            Matcher boundaryMatcher = BOUNDARY_REGEX.matcher(stringifiedXiPayload);

            if (!boundaryMatcher.find()) {
                throw new IllegalStateException("Boundary is not found");
            }

            boundary = boundaryMatcher.group(1);
            // Part 0 is the preamble and headers, part 1 the first body part, and the last element
            // is whatever follows the closing boundary.
            String[] xiPayloadParts = stringifiedXiPayload.split("--" + boundary);

            // If the boundary never occurs with leading dashes, this index is out of range, and
            // the catch below wraps that error.
            String xiPayloadMetadataPart = xiPayloadParts[1];
            // The delimiter found in the first part is then applied to every other part.
            String lineBreakDelimiter = defineLineBreakDelimiter(xiPayloadMetadataPart);

            Map<String, String> payloadIdToContent = new HashMap<>();
            // Insertion order keeps the data list in the same order as the metadata parts appear
            // in the message.
            Map<String, String> metadataPayloadIdToBodyPayloadId = new LinkedHashMap<>();
            handleXiPayloadParts(xiPayloadParts, lineBreakDelimiter, payloadIdToContent, metadataPayloadIdToBodyPayloadId);

            if (MapUtils.isNotEmpty(metadataPayloadIdToBodyPayloadId)) {
                for (Map.Entry<String, String> entry : metadataPayloadIdToBodyPayloadId.entrySet()) {
                    String metadataPayloadId = entry.getKey();
                    String bodyPayloadId = entry.getValue();

                    String metadataXml = payloadIdToContent.get(metadataPayloadId);
                    // A link to an id that no part declared gives null here, and the getBytes call
                    // fails; the catch reports this as a parse error.
                    String bodyXml = payloadIdToContent.get(bodyPayloadId);

                    XiMessageData xiMessageData = new XiMessageData();
                    xiMessageData.setMetadata(metadataXml.getBytes(DEFAULT_ENCODING));
                    xiMessageData.setBody(bodyXml.getBytes(DEFAULT_ENCODING));
                    initMetadataParameters(xiMessageData, metadataXml);

                    this.xiMessageDataList.add(xiMessageData);
                }
            } else {
                XiMessageData xiMessageData = new XiMessageData();
                // Drops the part headers before the blank line; trim then removes the delimiter
                // and the surrounding whitespace.
                String metadataXmlAsString = xiPayloadMetadataPart.substring(xiPayloadMetadataPart.indexOf(lineBreakDelimiter)).trim();
                xiMessageData.setMetadata(metadataXmlAsString.getBytes(DEFAULT_ENCODING));
                xiMessageData.setBody(findMainPayloadBytes(metadataXmlAsString, lineBreakDelimiter, payloadIdToContent));
                initMetadataParameters(xiMessageData, metadataXmlAsString);

                this.xiMessageDataList.add(xiMessageData);
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("Couldn't parse XI message. " + ex.getMessage(), ex);
        }
    }

    /**
     * Falls back to "\n\n" even when that is also absent, in which case the later indexOf calls
     * return -1.
     */
    private String defineLineBreakDelimiter(String xiPayloadBodyPart) {
        String lineBreakDelimiter = "\r\n\r\n";
        if (!xiPayloadBodyPart.contains(lineBreakDelimiter)) {
            lineBreakDelimiter = "\n\n";
        }
        return lineBreakDelimiter;
    }

    private void handleXiPayloadParts(
            String[] xiPayloadParts,
            String lineBreakDelimiter,
            Map<String, String> payloadIdToXml,
            Map<String, String> metadataPayloadIdToBodyPayloadId
    ) {
        // skips the preamble, the first metadata part and the closing part after the last boundary
        for (int i = 2; i < xiPayloadParts.length - 1; i++) {
            String xiPayloadPart = xiPayloadParts[i];
            Matcher payloadIdMatcher = PAYLOAD_ID_REGEX.matcher(xiPayloadPart);
            if (payloadIdMatcher.find()) {
                String payloadId = payloadIdMatcher.group(1);
                // The end offset removes the single line break before the next boundary: 2 chars
                // ("\r\n") for the 4-char CRLF delimiter, 1 char for "\n\n".
                String xml = xiPayloadPart.substring(
                        xiPayloadPart.indexOf(lineBreakDelimiter) + lineBreakDelimiter.length(),
                        xiPayloadPart.length() - lineBreakDelimiter.length() / 2
                );
                // A repeated content-id overwrites the earlier part's content.
                payloadIdToXml.put(payloadId, xml);

                // Only the first link in a metadata part is recorded, so a metadata part that
                // links to several bodies maps to just one of them.
                Matcher payloadIdLinkMatcher = PAYLOAD_ID_LINK_REGEX.matcher(xml);
                if (payloadIdLinkMatcher.find()) {
                    metadataPayloadIdToBodyPayloadId.put(payloadId, payloadIdLinkMatcher.group(1));
                }
            }
        }
    }

    private void initMetadataParameters(
            XiMessageData xiMessageData,
            String metadataXmlAsString
    ) throws JacksonException {
        XmlMapper xmlMapper = new XmlMapper();
        // Reading into a Map drops the root element, so the top-level keys are its children, such
        // as Header. A missing Header or Main element causes a NullPointerException, which
        // parseXiMessage wraps.
        Map<String, Map<String, Map<String, Object>>> parsedSoapEnvelope = xmlMapper.readValue(metadataXmlAsString, Map.class);

        Map<String, Map<String, Object>> headerElement = parsedSoapEnvelope.get("Header");
        Map<String, Object> mainElement = headerElement.get("Main");

        xiMessageData.setMessageId((String) mainElement.get("MessageId"));

        if (headerElement.get("ReliableMessaging") != null) {
            // If ReliableMessaging exists without QualityOfService, String.valueOf stores the text
            // "null" rather than a null value.
            xiMessageData.setQualityOfService(String.valueOf(headerElement.get("ReliableMessaging").get("QualityOfService")));
        }
        Map<String, Object> senderInfoMap = (Map<String, Object>) mainElement.get("Sender");
        Map<String, Object> interfaceInfoMap = (Map<String, Object>) mainElement.get("Interface");
        Map<String, Object> receiverInfoMap = (Map<String, Object>) mainElement.get("Receiver");

        List<Map<String, String>> dcList = new ArrayList<>();
        if (headerElement.get("DynamicConfiguration") != null) {
            // a single record is parsed as a map, several records as a list
            Object dcListAsObject = headerElement.get("DynamicConfiguration").get("Record");
            if (dcListAsObject instanceof List<?>) {
                dcList.addAll((List<Map<String, String>>) dcListAsObject);
            } else {
                dcList.add((Map<String, String>) dcListAsObject);
            }
        }

        // the element text is stored under the empty key
        Map<String, String> senderPartyMap = (Map<String, String>) senderInfoMap.get("Party");
        xiMessageData.setSenderParty(senderPartyMap != null ? senderPartyMap.getOrDefault("", "") : "");
        // Sender Service is read without a null check on the Sender map, so a message without
        // Sender fails here.
        xiMessageData.setSenderComponent((String) senderInfoMap.get("Service"));
        xiMessageData.setInterfaceName((String) interfaceInfoMap.get(""));
        // Read from the namespace attribute of Interface; the interface name itself is the element
        // text under the empty key.
        xiMessageData.setInterfaceNamespace((String) interfaceInfoMap.get("namespace"));
        if (receiverInfoMap != null) {
            Map<String, String> receiverPartyMap = (Map<String, String>) receiverInfoMap.get("Party");
            xiMessageData.setReceiverParty(receiverPartyMap != null ? receiverPartyMap.getOrDefault("", "") : "");
            xiMessageData.setReceiverComponent((String) receiverInfoMap.get("Service"));
        } else {
            // A missing Receiver gives empty strings rather than nulls, matching the behaviour
            // when Party is absent.
            xiMessageData.setReceiverParty("");
            xiMessageData.setReceiverComponent("");

        }
        // Each record's name and namespace attributes and its text become one property, appended
        // in document order.
        for (Map<String, String> parsedDynamicProperty : dcList) {
            xiMessageData.getDynamicProperties().add(
                    new XiMessageData.DynamicProperty(
                            parsedDynamicProperty.get("name"),
                            parsedDynamicProperty.get("namespace"),
                            parsedDynamicProperty.get("")
                    )
            );
        }
    }

    /**
     * The first Application-typed link wins, and its content comes from the part map. If no link
     * matches, the part after the first boundary is cut straight from the original bytes, using
     * string indices as byte offsets.
     */
    private byte[] findMainPayloadBytes(String metadataXmlAsString, String lineBreakDelimeter, Map<String, String> payloadIdToXml) throws UnsupportedEncodingException {
        Matcher mainPayloadIdLinkMatcher = PAYLOAD_LINK_AND_TYPE_REGEX.matcher(metadataXmlAsString);
        while (mainPayloadIdLinkMatcher.find()) {
            String payloadId = mainPayloadIdLinkMatcher.group(1);
            String payloadType = mainPayloadIdLinkMatcher.group(2);

            if (payloadType.equals("Application")) {
                // A link id that is not in the part map gives null and makes this call throw.
                return payloadIdToXml.get(payloadId).getBytes(DEFAULT_ENCODING);
            }
        }

        // fall back to the part right after the metadata part
        String stringifiedXiPayload = new String(originalPayload, DEFAULT_ENCODING);
        String boundaryWithDashes = "--" + boundary;
        // The header text "boundary=x" has no leading dashes, so the first hit is the boundary
        // that opens the metadata part.
        int metadataBoundaryIndex = stringifiedXiPayload.indexOf(boundaryWithDashes);
        int payloadBeginningBoundaryIndex = stringifiedXiPayload.indexOf(boundaryWithDashes, metadataBoundaryIndex + 1);
        int payloadEndingBoundaryIndex = stringifiedXiPayload.indexOf(boundaryWithDashes, payloadBeginningBoundaryIndex + 1);
        int indexOfLineBreaksBeforePayload = stringifiedXiPayload.indexOf(lineBreakDelimeter, payloadBeginningBoundaryIndex);
        return ArrayUtils.subarray(
                originalPayload,
                indexOfLineBreaksBeforePayload + lineBreakDelimeter.length(),
                payloadEndingBoundaryIndex - lineBreakDelimeter.length() / 2
        );
    }
}
