package com.garravan.irt.testing.testcase.creation.domain.b2b;

/**
 * Interchange parameters read from a B2B payload (EDIFACT, X12 or IDoc): sender and receiver with
 * their qualifiers, the document standard, the message type and its version.
 */
public record B2BParameters(
    String senderId,
    String senderQualifier,
    String receiverId,
    String receiverQualifier,
    String documentStandard,
    String messageType,
    String messageVersion
) {
}
