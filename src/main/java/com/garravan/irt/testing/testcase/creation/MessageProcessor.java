package com.garravan.irt.testing.testcase.creation;

import com.garravan.commons.DocumentHelper;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.testing.testcase.creation.dto.AbstractUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.ProUploadedMessageDto;
import com.garravan.irt.testing.utils.ByteArray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * Turns uploaded messages into prepared (not yet stored) messages with their payloads, and stores
 * prepared messages once they are grouped for test case creation.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MessageProcessor {

    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Builds the inbound message of a message group from an uploaded message: the payload becomes
     * a compressed blob entry (file type and encoding determined), the header of a PRO message and
     * the dynamic configuration go into the additional data.
     *
     * @param testCaseId       the test case the message belongs to, null while it is not created yet
     * @param messageProperty  value of the message property of the test case
     * @param partnerProperty  value of the partner property of the test case
     * @param externalId       id of the message in the source system, if any
     */
    public Message processInboundMessage(Agent agent,
                                         AbstractUploadedMessageDto uploadedMessage,
                                         String groupId,
                                         boolean testWithAggregator,
                                         IntegrationObject agentIntegrationObject,
                                         String testCaseId,
                                         UserShortInfo user,
                                         String messageProperty,
                                         String partnerProperty,
                                         String externalId) throws IOException {
        Message message = new Message();
        message.setOrganizationId(agent.getOrganizationId());
        message.setTestCaseId(testCaseId);
        message.setGroupId(groupId);
        message.setDirection(Direction.INBOUND);
        message.setObjectType(agentIntegrationObject != null ? agentIntegrationObject.getObjectType() : null);
        message.setOrderNumber(uploadedMessage.getOrderNumber());
        message.setProcessingType(uploadedMessage.getProcessingType());
        message.setStage(toStage(uploadedMessage.getStage()));
        message.setCreationDate(new Date());
        message.setCreatedBy(user != null ? user.getName() : null);
        message.setTestWithAggregator(testWithAggregator);
        message.setHasConfidentialData(agent.isHasConfidentialData());
        message.setExternalId(externalId);

        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        additionalData.setSourceSystemPlatform(agent.getPlatform());
        additionalData.setExternalId(externalId);
        additionalData.setMessage(messageProperty);
        additionalData.setPartner(partnerProperty);
        if (uploadedMessage instanceof ProUploadedMessageDto proMessage) {
            CommunicationComponentID from = new CommunicationComponentID();
            from.setPartyID(StringUtils.trimToNull(proMessage.getSenderParty()));
            from.setComponentID(StringUtils.trimToNull(proMessage.getSenderService()));
            additionalData.setFrom(from);
            CommunicationComponentID to = new CommunicationComponentID();
            to.setPartyID(StringUtils.trimToNull(proMessage.getReceiverParty()));
            to.setComponentID(StringUtils.trimToNull(proMessage.getReceiverService()));
            additionalData.setTo(to);
            DesignObjectID interfaceInfo = new DesignObjectID();
            interfaceInfo.setName(StringUtils.trimToNull(proMessage.getInterfaceName()));
            interfaceInfo.setNamespace(StringUtils.trimToNull(proMessage.getInterfaceNamespace()));
            additionalData.setInterfaceInfo(interfaceInfo);
        }
        ByteArray dynamicConfiguration = uploadedMessage.getDynamicConfiguration();
        if (dynamicConfiguration != null && dynamicConfiguration.getBytes() != null) {
            String encoding = StringUtils.defaultIfBlank(dynamicConfiguration.getEncoding(), StandardCharsets.UTF_8.name());
            additionalData.setSerializedDynamicConfiguration(new String(dynamicConfiguration.getBytes(), encoding));
        }
        message.serializeAdditionalData();

        ByteArray payload = uploadedMessage.getPayload();
        if (payload != null && payload.getBytes() != null) {
            BlobStoreEntry payloadEntry = buildPayloadEntry(payload, agent.getOrganizationId(), user);
            message.setPayloadEntry(payloadEntry);
            message.setPayloadId(payloadEntry.getId());
            message.setMessageType(payloadEntry.getDeserializedAdditionalData().getFileType());
        }
        return message;
    }

    /**
     * Stores the payloads and the messages of all groups (inbound and outbound).
     */
    public void persistPreparedMessages(Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages) {
        for (Pair<List<Message>, Map<String, List<Message>>> group : groupedMessages.values()) {
            group.getLeft().forEach(this::persist);
            group.getRight().values().forEach(outboundMessages -> outboundMessages.forEach(this::persist));
        }
    }

    private void persist(Message message) {
        if (message.getPayloadEntry() != null) {
            blobStoreEntryDao.insert(message.getPayloadEntry());
        }
        messageDao.insert(message);
    }

    private static BlobStoreEntry buildPayloadEntry(ByteArray payload, String organizationId, UserShortInfo user) throws IOException {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.setCreatedBy(user != null ? user.getName() : null);
        payloadEntry.setEntryType(BlobStoreEntryType.UPLOADED_MESSAGE);
        payloadEntry.setPayload(payload.getBytes());
        payloadEntry.getDeserializedAdditionalData().setName(payload.getTitle());
        payloadEntry.getDeserializedAdditionalData().setFileType(DocumentHelper.identifyFileType(payload.getBytes()));
        payloadEntry.getDeserializedAdditionalData().setEncoding(StringUtils.defaultIfBlank(payload.getEncoding(), BlobStoreEntry.determineEncoding(payload.getBytes())));
        payloadEntry.serializeAdditionalData();
        payloadEntry.compress();
        return payloadEntry;
    }

    private static MessageProcessingStage toStage(int stageNumber) {
        return Arrays.stream(MessageProcessingStage.values())
            .filter(stage -> stage.getStageNumber() == stageNumber)
            .findFirst()
            .orElse(null);
    }
}
