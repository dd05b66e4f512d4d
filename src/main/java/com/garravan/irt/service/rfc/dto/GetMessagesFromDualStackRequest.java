package com.garravan.irt.service.rfc.dto;

import com.garravan.integration.directory.dto.MessageHeaderID;

/**
 * Body of the RFC proxy operation that reads the messages of one receiver determination from the
 * dual-stack system in a time window, at most maxMessageCountInResult of them.
 */
public record GetMessagesFromDualStackRequest(
    MessageHeaderID receiverDeterminationHeader,
    String fromDate,
    String toDate,
    int maxMessageCountInResult
) {
}
