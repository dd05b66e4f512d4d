package com.garravan.commons.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits EDI text at a separator, honouring an optional release (escape) character.
 */
final class EdiTokenizer {

    private EdiTokenizer() {
    }

    /**
     * Splits text at every separator not preceded by the release character; the release
     * characters are kept in the parts when keepRelease is true, so they can be split again.
     */
    static List<String> split(String text, char separator, Character release, boolean keepRelease) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (release != null && c == release && i + 1 < text.length()) {
                if (keepRelease) {
                    current.append(c);
                }
                current.append(text.charAt(++i));
            } else if (c == separator) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString());
        return parts;
    }

    /**
     * Strips a leading UTF-8 byte order mark and surrounding whitespace.
     */
    static String clean(String text) {
        String result = text;
        if (result.startsWith("\uFEFF") || result.startsWith("\u00EF\u00BB\u00BF")) {
            result = result.substring(result.charAt(0) == '\uFEFF' ? 1 : 3);
        }
        return result.strip();
    }

    static String get(List<String> parts, int index) {
        return index < parts.size() ? parts.get(index).strip() : null;
    }
}
