package com.garravan.irt.service.rfc;

import com.garravan.commons.xi.XiMessage;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackResponse;

/**
 * Runs the message monitor RFC functions of an SAP PI dual-stack system, directly over JCo or
 * through the RFC proxy iFlow of a CPI agent.
 */
public interface DualStackRfcClient {

    void testDualStackPing(DualStackRfcContext dualStackRfcContext);

    void testDualStackPolling(DualStackRfcContext dualStackRfcContext);

    GetMessagesFromDualStackResponse requestMessagesFromDualStack(DualStackRfcContext dualStackRfcContext,
                                                                  MessageHeaderID receiverDeterminationHeader,
                                                                  String fromDate,
                                                                  String toDate,
                                                                  int maxMessageCountInResult);

    GetMessagesFromDualStackResponse requestMessagesFromDualStackByReferenceMessageId(DualStackRfcContext dualStackRfcContext,
                                                                                      String referenceMessageId);

    XiMessage getXiMessage(DualStackRfcContext dualStackRfcContext, String msgGuid, String pid, int version);
}
