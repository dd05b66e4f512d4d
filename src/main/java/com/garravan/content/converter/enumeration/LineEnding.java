package com.garravan.content.converter.enumeration;

/**
 * Line terminator written between the records of a flat file.
 */
public enum LineEnding {
    CRLF("\r\n"),
    LF("\n"),
    CR("\r");

    private final String value;

    LineEnding(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
