/*
 * Identifies what kind of document a payload is and pulls routing values and an order number out
 * of it. identifyFileType tries XML, then JSON, then the EDIFACT, X12 and TRADACOMS parsers, and
 * takes the first that accepts the payload. Its result feeds areCompatibleForComparing,
 * extractMessageValueFromPayload, extractPartnerValueFromPayload, fetchOrderNumberFromPayload and
 * getExtensionByFileType. XPath work is delegated to XMLUtils. The extraction methods catch their
 * own failures and return a fallback value ("DEFAULT" or the caller's default) instead of
 * throwing.
 */
package com.garravan.commons;

import com.garravan.commons.parser.DocumentParser;
import com.garravan.commons.parser.EDIFACTParser;
import com.garravan.commons.parser.TradacomsParser;
import com.garravan.commons.parser.X12Parser;
import com.garravan.diff.core.enumeration.FileType;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Slf4j
public class DocumentHelper {

    // key - comparing file type, value - compatible types which can be compared with comparing file type
    private static Map<FileType, Set<FileType>> COMPATIBLE_TYPES = new HashMap<>();

    static {
        // The key is the comparison strategy type and the value is the set of actual types it
        // accepts. TEXT and BINARY accept all seven listed types, while XML, EDIFACT, X12,
        // TRADACOMS and JSON accept only themselves.
        COMPATIBLE_TYPES.put(FileType.TEXT, new HashSet<>(Arrays.asList(FileType.BINARY, FileType.JSON, FileType.TEXT, FileType.XML, FileType.EDIFACT, FileType.X12, FileType.TRADACOMS)));
        COMPATIBLE_TYPES.put(FileType.XML, new HashSet<>(Arrays.asList(FileType.XML)));
        COMPATIBLE_TYPES.put(FileType.EDIFACT, new HashSet<>(Arrays.asList(FileType.EDIFACT)));
        COMPATIBLE_TYPES.put(FileType.X12, new HashSet<>(Arrays.asList(FileType.X12)));
        COMPATIBLE_TYPES.put(FileType.TRADACOMS, new HashSet<>(Arrays.asList(FileType.TRADACOMS)));
        COMPATIBLE_TYPES.put(FileType.BINARY, new HashSet<>(Arrays.asList(FileType.BINARY, FileType.JSON, FileType.TEXT, FileType.EDIFACT, FileType.X12, FileType.TRADACOMS, FileType.XML)));
        COMPATIBLE_TYPES.put(FileType.JSON, new HashSet<>(Arrays.asList(FileType.JSON)));
    }

    /**
     * A null or zero-length array is reported as TEXT without any parsing. Otherwise the bytes are
     * decoded as UTF-8 and the String overload decides.
     */
    public static FileType identifyFileType(byte[] payload) {
        if (ArrayUtils.isEmpty(payload)) {
            return FileType.TEXT;
        }
        return identifyFileType(new String(payload, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    /**
     * The checks run in a fixed order and the first match wins: XML, JSON, EDIFACT, X12,
     * TRADACOMS, and finally TEXT. Reordering them changes the answer for payloads that more than
     * one parser accepts.
     */
    public static FileType identifyFileType(String payload, Charset encoding) {
        if (StringUtils.isEmpty(payload)) {
            return FileType.TEXT;
        }

        try {
            // Surrounding whitespace is removed so that the XML quick check, which looks for '<'
            // at a fixed byte, and the EDI parsers see the real first character.
            payload = StringUtils.trimToEmpty(payload);
        } catch (Exception ex) {
            throw new IllegalArgumentException("File type identification failed: couldn't trim payload before checking type. " + ex.getMessage(), ex);
        }

        // The trimmed text is re-encoded with the caller's charset. The XML check and every EDI
        // parser work on these bytes, while the JSON check reads the String.
        byte[] payloadAsBytes = payload.getBytes(encoding);

        if (XMLUtils.isValidXmlDocument(payloadAsBytes)) {
            return FileType.XML;
        }

        log.trace("XML parsing failed while file type identification.");

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonTree = objectMapper.readTree(payload);
            // Only an object or array root counts as JSON. A payload such as "42" or "\"abc\""
            // parses successfully but falls through to the EDI checks.
            if (jsonTree != null && !jsonTree.isNull() && (jsonTree.isObject() || jsonTree.isArray())) {
                return FileType.JSON;
            }
        } catch (Exception ex) {
            log.trace("JSON parsing failed while file type identification.");
        }

        DocumentParser parser = null;

        // Each EDI parser signals recognition by returning a non-empty map. A parser that throws
        // is treated as a non-match, logged at trace level, and the next parser is tried.
        try {
            parser = new EDIFACTParser();
            Map<String, String> parsedResult = parser.parse(payloadAsBytes);
            if (!parsedResult.isEmpty()) {
                return FileType.EDIFACT;
            }
        } catch (Exception ex) {
            log.trace("EDIFACT parsing failed while file type identification.");
        }

        try {
            parser = new X12Parser();
            Map<String, String> parsedResult = parser.parse(payloadAsBytes);
            if (!parsedResult.isEmpty()) {
                return FileType.X12;
            }
        } catch (Exception ex) {
            log.trace("X12 parsing failed while file type identification.");
        }

        try {
            parser = new TradacomsParser();
            Map<String, String> parsedResult = parser.parse(payloadAsBytes);
            if (!parsedResult.isEmpty()) {
                return FileType.TRADACOMS;
            }
        } catch (Exception ex) {
            log.trace("TRADACOMS parsing failed while file type identification.");
        }

        // Anything no check recognised, including plain prose, is classified as TEXT.
        return FileType.TEXT;
    }

    /**
     * comparisonStrategyType must be one of the seven keys in COMPATIBLE_TYPES. Any other value,
     * including null, makes get return null and the call throw. For example, (XML, TEXT) gives
     * true and (TEXT, XML) gives false.
     */
    public static boolean areCompatibleForComparing(FileType actualFileType, FileType comparisonStrategyType) {
        return COMPATIBLE_TYPES.get(comparisonStrategyType).contains(actualFileType);
    }

    public static String extractMessageValueFromPayload(FileType messageType, String expression, byte[] payload) {
        return extractValueFromPayload("MESSAGE", messageType, expression, payload);
    }

    public static String extractPartnerValueFromPayload(FileType messageType, String expression, byte[] payload) {
        return extractValueFromPayload("PARTNER", messageType, expression, payload);
    }

    /**
     * fieldName is "MESSAGE" or "PARTNER" and selects which parsed value the AUTO mode returns. An
     * expression that is neither AUTO nor an XPath is returned unchanged as a literal value. Every
     * exception, including a null messageType reaching the switch, is caught below and turns into
     * "DEFAULT".
     */
    private static String extractValueFromPayload(final String fieldName, FileType messageType, String expression, byte[] payload) {
        try {
            switch (messageType) {
                case XML:
                    // isXPathString also requires a '/', so a bare name such as "Order" is
                    // returned as a literal rather than evaluated.
                    if (StringUtils.isNotBlank(expression) && XMLUtils.isXPathString(expression)) {
                        String extractedValue = XMLUtils.extractValues(expression, payload);
                        if (StringUtils.isEmpty(extractedValue)) {
                            // An XPath that matches nothing evaluates to an empty string. Throwing
                            // here sends control to the catch, which returns "DEFAULT".
                            throw new IllegalArgumentException("Error occurred while trying to parse " + fieldName + " field from inbound XML message." +
                                    " Result is empty. DEFAULT value will be used");
                        }
                        return extractedValue;
                    } else if ("AUTO".equals(expression)) {
                        return "DEFAULT";
                    } else {
                        return expression;
                    }

                case EDIFACT:
                    if ("AUTO".equals(expression)) {
                        EDIFACTParser edifactParser = new EDIFACTParser(null);
                        Map<String, String> parsingResult = edifactParser.parse(payload);
                        String extractedValue = null;

                        if ("MESSAGE".equals(fieldName)) {
                            // The message value is built only when all three parts are present.
                            // They are joined with no separator, so type "A", form "B" and version
                            // "C" give "ABC". If any part is missing the value stays null and ends
                            // as "DEFAULT".
                            if (parsingResult.get("EDIMessageType") != null && parsingResult.get("EDIMessageForm") != null
                                    && parsingResult.get("EDIMessageVersion") != null) {
                                extractedValue = parsingResult.get("EDIMessageType") + parsingResult.get("EDIMessageForm") + parsingResult.get("EDIMessageVersion");
                            }
                        } else {
                            extractedValue = parsingResult.get("EDISender");
                        }

                        if (StringUtils.isEmpty(extractedValue)) {
                            throw new IllegalArgumentException("Error occurred while trying to parse " + fieldName + " field from inbound EDI message." +
                                    " Result is empty. DEFAULT value will be used");
                        }
                        return extractedValue;

                    } else {
                        return expression;
                    }

                case X12:
                    if ("AUTO".equals(expression)) {
                        X12Parser x12Parser = new X12Parser();
                        Map<String, String> parsingResult = x12Parser.parse(payload);
                        String extractedValue = null;

                        if ("MESSAGE".equals(fieldName)) {
                            Integer version = null;

                            // Parsing the version as an int drops leading zeros, so "004010"
                            // becomes "4010" and set "850" yields "850_4010". A non-numeric
                            // version is kept as its raw string.
                            try {
                                version = Integer.parseInt(parsingResult.get("X12Version"));
                            } catch (NumberFormatException ex) {
                                log.debug("X12Version property of message is not a number. String value will be used.");
                            }

                            String versionString = version != null ? version.toString() : parsingResult.get("X12Version");

                            extractedValue = parsingResult.get("X12SetID") + "_" + versionString;
                        } else {
                            extractedValue = parsingResult.get("X12Sender");
                        }

                        if (StringUtils.isEmpty(extractedValue)) {
                            throw new IllegalArgumentException("Error occurred while trying to parse " + fieldName + " field from inbound X12 message." +
                                    " Result is empty. DEFAULT value will be used");
                        }
                        return extractedValue;

                    } else {
                        return expression;
                    }
                // TEXT, JSON, BINARY and TRADACOMS have no extraction logic, so AUTO maps straight
                // to "DEFAULT".
                default:
                    if ("AUTO".equals(expression)) {
                        return "DEFAULT";
                    } else {
                        return expression;
                    }
            }
        } catch (Exception ex) {
            log.error("Error occurred while parsing 'message' and 'partner' elements of message: " + ex.getMessage(), ex);
            return "DEFAULT";
        }
    }

    /**
     * Starts from the caller's default and replaces it only when an XML payload yields a non-null
     * value. Any exception is logged and also leaves the default in place.
     */
    public static String fetchOrderNumberFromPayload(byte[] decompressedMessage, FileType messageType, String compressedOrderExpressions, String defaultOrderNumberValue, boolean useAlphaNumericOrderNumber) {
        String result = defaultOrderNumberValue;
        try {
            Set<String> orderExpressions = new HashSet<>();
            if (StringUtils.isNotBlank(compressedOrderExpressions)) {
                // The ';'-separated expressions are collected into a HashSet. This removes
                // duplicates, but the order in which they are tried is not the order written.
                orderExpressions.addAll(Arrays.asList(compressedOrderExpressions.split(";")));
            }

            // A value is extracted only for XML payloads. Empty payloads, a blank expression list
            // and every other file type keep the default.
            if (ArrayUtils.isNotEmpty(decompressedMessage)
                    && CollectionUtils.isNotEmpty(orderExpressions)
                    && FileType.XML.equals(messageType)) {
                String orderNumFromPayload = null;
                if (useAlphaNumericOrderNumber) {
                    orderNumFromPayload = Utils.getAlphaNumericValueFromXmlByXPath(decompressedMessage, orderExpressions);
                } else {
                    orderNumFromPayload = Utils.getDigitalValueFromXmlByXPath(decompressedMessage, orderExpressions);
                }

                if (orderNumFromPayload != null) {
                    // Values are capped at 50 characters. A 60-character match keeps its first 50
                    // characters.
                    if (orderNumFromPayload.length() > 50) {
                        orderNumFromPayload = orderNumFromPayload.substring(0, 50);
                    }
                    result = orderNumFromPayload;
                }
            }
        } catch (Exception ex) {
            log.error(String.format("Couldn't fetch order number from the payload. Default value: '%s' will be returned. Cause: %s", defaultOrderNumberValue, ex.getMessage()), ex);
        }
        return result;
    }

    /**
     * Only XML and JSON have their own extensions; every other type, binary and EDI included, gets
     * "txt".
     */
    public static String getExtensionByFileType(FileType fileType) {
        switch (fileType) {
            case XML:
                return "xml";
            case JSON:
                return "json";
            default:
                return "txt";
        }
    }
}
