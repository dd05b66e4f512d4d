/*
 * Builds a B2BParameters value (sender, sender qualifier, receiver, receiver qualifier, standard,
 * message type, version) from a raw payload, choosing the reader from the file type. EDIFACT and
 * X12 payloads go through library parsers that return flat maps, which are read by fixed keys. XML
 * payloads are read as IDoc documents by walking the IDOC and EDI_DC40 elements of a Jackson tree.
 * Only EDIFACT with controlling agency UN and no subset identifier is accepted.
 */
package com.garravan.irt.testing.testcase.creation.domain.b2b;

import com.garravan.commons.parser.EDIFACTParser;
import com.garravan.commons.parser.X12Parser;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.dataformat.xml.XmlMapper;

public class B2BParametersParser {

    /**
     * Any FileType other than the three handled ones throws IllegalArgumentException, and a null
     * fileType fails in the switch itself with a NullPointerException.
     */
    public static B2BParameters extractB2BParametersFromPayload(byte[] payload, FileType fileType) {
        B2BParameters parameters;
        switch (fileType) {
            case EDIFACT -> parameters = extractB2BParametersFromEdifactPayload(payload);
            case X12 -> parameters = extractB2BParametersFromX12Payload(payload);
            case XML -> parameters = extractB2BParametersFromIdocPayload(payload);
            default -> throw new IllegalArgumentException("Unsupported file type: " + fileType);
        }
        return parameters;
    }

    private static B2BParameters extractB2BParametersFromEdifactPayload(byte[] payload) {
        Map<String, String> parsedParameters = new EDIFACTParser().parse(payload);

        String ediStandard = "UN-EDIFACT";

        String controllingAgency = parsedParameters.get("EDIControllingAgency");
        // A missing or blank subset becomes the empty string, so the check below can call isBlank
        // without a null check.
        String subsetIdentifier = StringUtils.defaultIfBlank(parsedParameters.get("EDISubsetIdentifier"), StringUtils.EMPTY);

        // A null or non-UN agency is rejected, and so is any subset. For example, agency UN with
        // subset X gives the message "EDIFACT standard UN:X is not supported", and a missing
        // agency prints as "null".
        if (!"UN".equals(controllingAgency) || !subsetIdentifier.isBlank()) {
            throw new IllegalArgumentException(
                    "EDIFACT standard %s%s is not supported. Only UN/EDIFACT is supported at the moment"
                            .formatted(
                                    controllingAgency,
                                    subsetIdentifier.isBlank() ? StringUtils.EMPTY : ":" + subsetIdentifier
                            )
            );
        }

        // The version is form and version joined by a dot, for example "D" and "96A" give "D.96A".
        // A missing key shows up as the text "null" in it.
        return new B2BParameters(
                parsedParameters.get("EDISender"),
                parsedParameters.get("EDISenderQualifier"),
                parsedParameters.get("EDIReceiver"),
                parsedParameters.get("EDIReceiverQualifier"),
                ediStandard,
                parsedParameters.get("EDIMessageType"),
                "%s.%s".formatted(
                        parsedParameters.get("EDIMessageForm"),
                        parsedParameters.get("EDIMessageVersion")
                )
        );
    }

    /**
     * X12 has no standard check, and keys missing from the parsed map are passed on as null
     * fields.
     */
    private static B2BParameters extractB2BParametersFromX12Payload(byte[] payload) {
        Map<String, String> parsedParameters = new X12Parser().parse(payload);

        String ediStandard = "ASC-X12";

        return new B2BParameters(
                parsedParameters.get("X12Sender"),
                parsedParameters.get("X12SenderQualifier"),
                parsedParameters.get("X12Receiver"),
                parsedParameters.get("X12ReceiverQualifier"),
                ediStandard,
                parsedParameters.get("X12SetID"),
                parsedParameters.get("X12Version")
        );
    }

    private static B2BParameters extractB2BParametersFromTradacomsPayload(byte[] payload) {
        return null;
    }

    /**
     * Any failure, including a missing element or a parse error, is rethrown as
     * ApplicationException. Sender and receiver qualifiers are always null here. The message type
     * is MESTYP and IDOCTYP joined by a dot, for example "ORDERS" and "ORDERS05" give
     * "ORDERS.ORDERS05".
     */
    private static B2BParameters extractB2BParametersFromIdocPayload(byte[] payload) {
        try {
            XmlMapper xmlMapper = new XmlMapper();
            JsonNode rootDocument = xmlMapper.readTree(payload);
            JsonNode idocElement = getChildFromNode(rootDocument, "IDOC");
            JsonNode ediDc40Element = getChildFromNode(idocElement, "EDI_DC40");
            return new B2BParameters(
                    getChildTextValueFromNode(ediDc40Element, "SNDPRN"),
                    null,
                    getChildTextValueFromNode(ediDc40Element, "RCVPRN"),
                    null,
                    "SAP_IDoc",
                    "%s.%s".formatted(
                            getChildTextValueFromNode(ediDc40Element, "MESTYP"),
                            getChildTextValueFromNode(ediDc40Element, "IDOCTYP")
                    ),
                    getChildTextValueFromNode(ediDc40Element, "DOCREL")
            );
        } catch (Exception ex) {
            throw new ApplicationException("Couldn't extract B2B parameters from IDOC payload", ex);
        }
    }

    /**
     * An absent child gives an empty Optional, which is turned into an IllegalStateException that
     * names the element.
     */
    private static JsonNode getChildFromNode(JsonNode element, String parameterName) {
        return element.optional(parameterName).orElseThrow(() -> new IllegalStateException(
                "Invalid IDOC payload: %s element wasn't found".formatted(parameterName))
        );
    }

    /**
     * stringValue(null) returns the text only for string nodes and null otherwise, so an element
     * that has children or attributes yields null rather than failing.
     */
    private static String getChildTextValueFromNode(JsonNode element, String parameterName) {
        return getChildFromNode(element, parameterName).stringValue(null);
    }
}
