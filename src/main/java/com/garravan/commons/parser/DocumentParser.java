package com.garravan.commons.parser;

import java.util.Map;

/**
 * Reads the envelope fields of an EDI document. Input that isn't a document of the parser's
 * standard is rejected with an {@link IllegalArgumentException}.
 */
public interface DocumentParser {

    Map<String, String> parse(byte[] payload);
}
