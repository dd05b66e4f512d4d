package com.garravan.commons.parser;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Reads the interchange (UNB) and first message (UNH) headers of a UN/EDIFACT document, honouring
 * the separators declared in an optional UNA segment. Keys: EDISyntaxIdentifier,
 * EDISyntaxVersion, EDISender, EDISenderQualifier, EDIReceiver, EDIReceiverQualifier,
 * EDIInterchangeControlReference, EDIMessageReference, EDIMessageType, EDIMessageForm,
 * EDIMessageVersion, EDIControllingAgency and EDISubsetIdentifier.
 */
public class EDIFACTParser implements DocumentParser {

    private final Charset charset;

    public EDIFACTParser() {
        this(null);
    }

    /**
     * @param charset charset of the payload; null reads it as ISO-8859-1, byte by byte
     */
    public EDIFACTParser(Charset charset) {
        this.charset = charset != null ? charset : StandardCharsets.ISO_8859_1;
    }

    @Override
    public Map<String, String> parse(byte[] payload) {
        if (ArrayUtils.isEmpty(payload)) {
            throw new IllegalArgumentException("EDIFACT document is empty");
        }
        String text = EdiTokenizer.clean(new String(payload, charset));

        char componentSeparator = ':';
        char elementSeparator = '+';
        Character release = '?';
        char segmentTerminator = '\'';
        if (text.startsWith("UNA")) {
            if (text.length() < 9) {
                throw new IllegalArgumentException("EDIFACT UNA segment is incomplete");
            }
            componentSeparator = text.charAt(3);
            elementSeparator = text.charAt(4);
            release = text.charAt(6) == ' ' ? null : text.charAt(6);
            segmentTerminator = text.charAt(8);
            text = text.substring(9).strip();
        }
        if (!text.startsWith("UNB" + elementSeparator)) {
            throw new IllegalArgumentException("Not an EDIFACT document: UNB segment expected");
        }

        Map<String, String> result = new HashMap<>();
        boolean messageHeaderFound = false;
        for (String segment : EdiTokenizer.split(text, segmentTerminator, release, true)) {
            String trimmedSegment = segment.strip();
            List<String> elements = EdiTokenizer.split(trimmedSegment, elementSeparator, release, true);
            String tag = elements.get(0);
            if ("UNB".equals(tag)) {
                List<String> syntax = components(elements, 1, componentSeparator, release);
                List<String> sender = components(elements, 2, componentSeparator, release);
                List<String> receiver = components(elements, 3, componentSeparator, release);
                put(result, "EDISyntaxIdentifier", EdiTokenizer.get(syntax, 0));
                put(result, "EDISyntaxVersion", EdiTokenizer.get(syntax, 1));
                put(result, "EDISender", EdiTokenizer.get(sender, 0));
                put(result, "EDISenderQualifier", EdiTokenizer.get(sender, 1));
                put(result, "EDIReceiver", EdiTokenizer.get(receiver, 0));
                put(result, "EDIReceiverQualifier", EdiTokenizer.get(receiver, 1));
                put(result, "EDIInterchangeControlReference", EdiTokenizer.get(components(elements, 5, componentSeparator, release), 0));
            } else if ("UNH".equals(tag) && !messageHeaderFound) {
                messageHeaderFound = true;
                List<String> messageIdentifier = components(elements, 2, componentSeparator, release);
                put(result, "EDIMessageReference", EdiTokenizer.get(components(elements, 1, componentSeparator, release), 0));
                put(result, "EDIMessageType", EdiTokenizer.get(messageIdentifier, 0));
                put(result, "EDIMessageForm", EdiTokenizer.get(messageIdentifier, 1));
                put(result, "EDIMessageVersion", EdiTokenizer.get(messageIdentifier, 2));
                put(result, "EDIControllingAgency", EdiTokenizer.get(messageIdentifier, 3));
                put(result, "EDISubsetIdentifier", EdiTokenizer.get(messageIdentifier, 4));
            }
            if (messageHeaderFound && result.containsKey("EDISender")) {
                break;
            }
        }
        if (!result.containsKey("EDISender")) {
            throw new IllegalArgumentException("Not an EDIFACT document: UNB segment has no sender");
        }
        return result;
    }

    private static List<String> components(List<String> elements, int index, char componentSeparator, Character release) {
        String element = index < elements.size() ? elements.get(index) : "";
        return EdiTokenizer.split(element, componentSeparator, release, false);
    }

    private static void put(Map<String, String> result, String key, String value) {
        if (value != null && !value.isEmpty()) {
            result.put(key, value);
        }
    }
}
