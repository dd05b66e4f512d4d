package com.garravan.commons.parser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Reads the transmission start (STX) and first message header (MHD) of a TRADACOMS document
 * (segments end with an apostrophe, the tag is followed by '=', elements are separated by '+' and
 * components by ':', '?' releases). Keys: TradacomsSyntax, TradacomsSender, TradacomsSenderName,
 * TradacomsReceiver, TradacomsReceiverName, TradacomsTransmissionReference,
 * TradacomsMessageType and TradacomsMessageVersion.
 */
public class TradacomsParser implements DocumentParser {

    @Override
    public Map<String, String> parse(byte[] payload) {
        if (ArrayUtils.isEmpty(payload)) {
            throw new IllegalArgumentException("TRADACOMS document is empty");
        }
        String text = EdiTokenizer.clean(new String(payload, StandardCharsets.ISO_8859_1));
        if (!text.startsWith("STX=")) {
            throw new IllegalArgumentException("Not a TRADACOMS document: STX segment expected");
        }
        Map<String, String> result = new HashMap<>();
        for (String segment : EdiTokenizer.split(text, '\'', '?', true)) {
            String trimmedSegment = segment.strip();
            int tagEnd = trimmedSegment.indexOf('=');
            if (tagEnd < 0) {
                continue;
            }
            String tag = trimmedSegment.substring(0, tagEnd);
            List<String> elements = EdiTokenizer.split(trimmedSegment.substring(tagEnd + 1), '+', '?', true);
            if ("STX".equals(tag)) {
                List<String> syntax = components(elements, 0);
                List<String> sender = components(elements, 1);
                List<String> receiver = components(elements, 2);
                put(result, "TradacomsSyntax", EdiTokenizer.get(syntax, 0));
                put(result, "TradacomsSender", EdiTokenizer.get(sender, 0));
                put(result, "TradacomsSenderName", EdiTokenizer.get(sender, 1));
                put(result, "TradacomsReceiver", EdiTokenizer.get(receiver, 0));
                put(result, "TradacomsReceiverName", EdiTokenizer.get(receiver, 1));
                put(result, "TradacomsTransmissionReference", EdiTokenizer.get(components(elements, 4), 0));
            } else if ("MHD".equals(tag)) {
                List<String> messageType = components(elements, 1);
                put(result, "TradacomsMessageType", EdiTokenizer.get(messageType, 0));
                put(result, "TradacomsMessageVersion", EdiTokenizer.get(messageType, 1));
                break;
            }
        }
        if (!result.containsKey("TradacomsSyntax")) {
            throw new IllegalArgumentException("Not a TRADACOMS document: STX segment has no syntax identifier");
        }
        return result;
    }

    private static List<String> components(List<String> elements, int index) {
        String element = index < elements.size() ? elements.get(index) : "";
        return EdiTokenizer.split(element, ':', '?', false);
    }

    private static void put(Map<String, String> result, String key, String value) {
        if (value != null && !value.isEmpty()) {
            result.put(key, value);
        }
    }
}
