package com.garravan.commons.parser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Reads the interchange (ISA), functional group (GS) and first transaction set (ST) headers of
 * an ASC X12 document. The element separator is the fourth character of ISA and the segment
 * terminator the character after ISA16. Keys: X12SenderQualifier, X12Sender,
 * X12ReceiverQualifier, X12Receiver, X12InterchangeVersion, X12InterchangeControlNumber,
 * X12FunctionalId, X12Version (GS08, else ISA12) and X12SetID.
 */
public class X12Parser implements DocumentParser {

    /**
     * ISA has a fixed length of 106 characters including its terminator.
     */
    private static final int ISA_LENGTH = 106;

    @Override
    public Map<String, String> parse(byte[] payload) {
        if (ArrayUtils.isEmpty(payload)) {
            throw new IllegalArgumentException("X12 document is empty");
        }
        String text = EdiTokenizer.clean(new String(payload, StandardCharsets.ISO_8859_1));
        if (!text.startsWith("ISA") || text.length() < ISA_LENGTH) {
            throw new IllegalArgumentException("Not an X12 document: ISA segment expected");
        }
        char elementSeparator = text.charAt(3);
        List<String> isa = EdiTokenizer.split(text.substring(0, ISA_LENGTH - 1), elementSeparator, null, false);
        if (isa.size() != 17) {
            throw new IllegalArgumentException("Not an X12 document: ISA segment must have 16 elements");
        }
        char segmentTerminator = text.charAt(ISA_LENGTH - 1);

        Map<String, String> result = new HashMap<>();
        put(result, "X12SenderQualifier", isa.get(5));
        put(result, "X12Sender", isa.get(6));
        put(result, "X12ReceiverQualifier", isa.get(7));
        put(result, "X12Receiver", isa.get(8));
        put(result, "X12InterchangeVersion", isa.get(12));
        put(result, "X12InterchangeControlNumber", isa.get(13));

        for (String segment : EdiTokenizer.split(text.substring(ISA_LENGTH), segmentTerminator, null, false)) {
            List<String> elements = EdiTokenizer.split(segment.strip(), elementSeparator, null, false);
            String tag = elements.get(0);
            if ("GS".equals(tag) && !result.containsKey("X12FunctionalId")) {
                put(result, "X12FunctionalId", EdiTokenizer.get(elements, 1));
                put(result, "X12Version", EdiTokenizer.get(elements, 8));
            } else if ("ST".equals(tag)) {
                put(result, "X12SetID", EdiTokenizer.get(elements, 1));
                break;
            }
        }
        if (!result.containsKey("X12Version")) {
            put(result, "X12Version", isa.get(12));
        }
        return result;
    }

    private static void put(Map<String, String> result, String key, String value) {
        if (value != null && !value.strip().isEmpty()) {
            result.put(key, value.strip());
        }
    }
}
