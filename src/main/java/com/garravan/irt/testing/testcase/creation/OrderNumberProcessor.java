package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * Checks the order numbers of the messages a test case is created from. Expected outbound messages
 * are matched with the received ones by order number, so the outbound messages of one inbound
 * message must have distinct, non-blank order numbers. Baseline test cases keep no expected
 * outbound messages and are not checked.
 */
@Slf4j
@Component
public class OrderNumberProcessor {

    /**
     * @param groupedMessages test case key to (inbound messages, inbound message id to its outbound
     *                        messages)
     * @param warnings        when given, problems are added to it instead of failing
     */
    public void validateOrderNumber(IntegrationObject integrationObject,
                                    Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages,
                                    boolean baseline,
                                    List<String> warnings) {
        if (baseline || groupedMessages == null) {
            return;
        }
        for (Pair<List<Message>, Map<String, List<Message>>> group : groupedMessages.values()) {
            if (group.getRight() == null) {
                continue;
            }
            for (Map.Entry<String, List<Message>> inboundToOutbound : group.getRight().entrySet()) {
                Set<String> orderNumbers = new HashSet<>();
                for (Message outboundMessage : inboundToOutbound.getValue()) {
                    String problem = null;
                    if (outboundMessage.getOrderNumber() == null || outboundMessage.getOrderNumber().isBlank()) {
                        problem = String.format("Outbound message %s of inbound message %s (%s) has no order number",
                            outboundMessage.getId(), inboundToOutbound.getKey(), integrationObject.getTitle());
                    } else if (!orderNumbers.add(outboundMessage.getOrderNumber())) {
                        problem = String.format("Order number %s is used by more than one outbound message of inbound message %s (%s)."
                                + " Please check the order expressions of the integration object",
                            outboundMessage.getOrderNumber(), inboundToOutbound.getKey(), integrationObject.getTitle());
                    }
                    if (problem != null) {
                        if (warnings == null) {
                            throw new ApplicationException(problem);
                        }
                        log.warn(problem);
                        warnings.add(problem);
                    }
                }
            }
        }
    }
}
