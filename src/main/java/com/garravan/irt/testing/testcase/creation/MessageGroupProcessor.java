package com.garravan.irt.testing.testcase.creation;

import com.garravan.commons.HashBuilder;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Direction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Groups prepared messages for test case creation. Messages belong together by their group id:
 * the inbound messages of a group and, per inbound message, the outbound messages it produced.
 * Groups with the same message and partner go into one test case, at most the given number of
 * inbound messages each; further groups start the next test case of that message and partner.
 */
@Slf4j
public final class MessageGroupProcessor {

    private MessageGroupProcessor() {
    }

    /**
     * @param countOfMessagesForTestCase most inbound messages per test case (at least one)
     * @param skipGroupsWithoutInboundMessages drops groups that hold only outbound messages
     * @param agentIntegrationObject its recording filters (message and partner), when set, drop the
     *                               groups they don't allow
     * @return test case key to (inbound messages, inbound message id to its outbound messages), in
     *         the order the groups first appear
     */
    public static Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupAndFilterMessagesForTestCaseCreation(
        List<Message> messages,
        int countOfMessagesForTestCase,
        boolean skipGroupsWithoutInboundMessages,
        IntegrationObject agentIntegrationObject
    ) {
        Map<String, List<Message>> groupIdToMessages = new LinkedHashMap<>();
        for (Message message : messages) {
            groupIdToMessages.computeIfAbsent(message.getGroupId() != null ? message.getGroupId() : message.getId(), key -> new ArrayList<>()).add(message);
        }
        Set<String> messageFilter = null;
        Set<String> partnerFilter = null;
        if (agentIntegrationObject != null && agentIntegrationObject.getRecordingConfiguration() != null) {
            messageFilter = agentIntegrationObject.getRecordingConfiguration().getMessageFilter();
            partnerFilter = agentIntegrationObject.getRecordingConfiguration().getPartnerFilter();
        }
        int limit = Math.max(countOfMessagesForTestCase, 1);
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> result = new LinkedHashMap<>();
        Map<String, Integer> messageAndPartnerToTestCaseNumber = new LinkedHashMap<>();
        for (Map.Entry<String, List<Message>> group : groupIdToMessages.entrySet()) {
            List<Message> inboundMessages = group.getValue().stream().filter(message -> Direction.INBOUND.equals(message.getDirection())).toList();
            List<Message> outboundMessages = group.getValue().stream().filter(message -> !Direction.INBOUND.equals(message.getDirection())).toList();
            if (inboundMessages.isEmpty()) {
                if (skipGroupsWithoutInboundMessages) {
                    log.debug("Message group {} has no inbound message and is skipped", group.getKey());
                    continue;
                }
            }
            Message first = inboundMessages.isEmpty() ? group.getValue().getFirst() : inboundMessages.getFirst();
            String message = first.getDeserializedAdditionalData().getMessage();
            String partner = first.getDeserializedAdditionalData().getPartner();
            if (CollectionUtils.isNotEmpty(messageFilter) && !messageFilter.contains(message)
                || CollectionUtils.isNotEmpty(partnerFilter) && !partnerFilter.contains(partner)) {
                log.debug("Message group {} ({} / {}) is not allowed by the recording filters and is skipped", group.getKey(), message, partner);
                continue;
            }
            String messageAndPartner = HashBuilder.init().append(message).append(partner).build();
            int testCaseNumber = messageAndPartnerToTestCaseNumber.getOrDefault(messageAndPartner, 0);
            String key = messageAndPartner + "|" + testCaseNumber;
            Pair<List<Message>, Map<String, List<Message>>> testCaseMessages = result.get(key);
            if (testCaseMessages != null && testCaseMessages.getLeft().size() + inboundMessages.size() > limit) {
                testCaseNumber++;
                key = messageAndPartner + "|" + testCaseNumber;
                testCaseMessages = null;
            }
            messageAndPartnerToTestCaseNumber.put(messageAndPartner, testCaseNumber);
            if (testCaseMessages == null) {
                testCaseMessages = MutablePair.of(new ArrayList<>(), new LinkedHashMap<>());
                result.put(key, testCaseMessages);
            }
            testCaseMessages.getLeft().addAll(inboundMessages);
            String inboundMessageId = first.getId();
            testCaseMessages.getRight().computeIfAbsent(inboundMessageId, id -> new ArrayList<>()).addAll(outboundMessages);
        }
        return result;
    }
}
