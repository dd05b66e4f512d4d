package com.garravan.irt.testing.testcase.message;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageData;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.dao.daowrapper.MessageDataDao;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps the searchable message data row of a message (or test run result) in step with the
 * routing fields of its additional data. A message without a message data id gets a new row and
 * the new id; otherwise its row is updated. The caller persists the message afterwards.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MessageDataService {

    private final MessageDataDao messageDataDao;

    public void insertOrUpdateByMessageAdditionalData(Message message) {
        insertOrUpdate(message, false);
    }

    public void insertOrUpdateByMessageAdditionalDataBatchMode(Message message) {
        insertOrUpdate(message, true);
    }

    public void insertOrUpdateByTestRunResultAdditionalDataBatchMode(TestRunResult testRunResult) {
        insertOrUpdate(testRunResult, true);
    }

    private void insertOrUpdate(Message message, boolean batchMode) {
        MessageData messageData = buildMessageData(message.getDeserializedAdditionalData());
        if (message.getMessageDataId() == null) {
            messageDataDao.insert(messageData, batchMode);
            message.setMessageDataId(messageData.getId());
        } else {
            messageData.setId(message.getMessageDataId());
            messageDataDao.update(messageData, batchMode);
        }
    }

    private static MessageData buildMessageData(Message.AdditionalData additionalData) {
        MessageData messageData = new MessageData();
        CommunicationComponentID from = additionalData.getFrom();
        if (from != null) {
            messageData.setFromParty(from.getPartyID());
            messageData.setFromComponent(from.getComponentID());
        }
        CommunicationComponentID to = additionalData.getTo();
        if (to != null) {
            messageData.setToParty(to.getPartyID());
            messageData.setToComponent(to.getComponentID());
        }
        if (additionalData.getInterfaceInfo() != null) {
            messageData.setInterfaceName(additionalData.getInterfaceInfo().getName());
            messageData.setInterfaceNamespace(additionalData.getInterfaceInfo().getNamespace());
        }
        messageData.setModelStepId(additionalData.getModelStepId());
        messageData.setStepName(additionalData.getStepName());
        messageData.setChildCount(additionalData.getChildCount());
        messageData.setBranchId(additionalData.getBranchId());
        messageData.setActivity(additionalData.getActivity());
        messageData.setMessage(additionalData.getMessage());
        messageData.setPartner(additionalData.getPartner());
        messageData.setSplitIndex(additionalData.getSplitIndex());
        messageData.setMulticastIndex(additionalData.getMulticastIndex());
        messageData.setGarravanSplitIndex(additionalData.getGarravanSplitIndex());
        messageData.setGarravanMulticastIndex(additionalData.getGarravanMulticastIndex());
        messageData.setIflowTechnicalName(additionalData.getIflowTechnicalName());
        messageData.setRelatesToFirstMpl(additionalData.isRelatesToFirstMpl());
        return messageData;
    }
}
