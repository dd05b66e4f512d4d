package com.garravan.irt.service.rfc.dto;

/**
 * Body of the RFC proxy operation that reads the messages referring to one message id.
 */
public record GetMessagesFromDualStackByReferenceMessageIdRequest(String referenceMessageId) {
}
