package com.garravan.diff.core.enumeration;

/**
 * Content type of a payload as found by inspecting its bytes. The declaration order is the
 * order in which lookups by extension prefer a type.
 */
public enum FileType {
    XML,
    JSON,
    TEXT,
    EDIFACT,
    X12,
    TRADACOMS,
    BINARY
}
