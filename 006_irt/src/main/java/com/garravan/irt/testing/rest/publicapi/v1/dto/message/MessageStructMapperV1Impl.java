package com.garravan.irt.testing.rest.publicapi.v1.dto.message;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Written-out implementation of MessageStructMapperV1; null in, null out.
 */
public class MessageStructMapperV1Impl implements MessageStructMapperV1 {

    @Override
    public MessageV1 messageToMessageV1(Message message) {
        if (message == null) {
            return null;
        }
        MessageV1 messageV1 = new MessageV1();
        messageV1.setId(message.getId());
        messageV1.setTestCaseId(message.getTestCaseId());
        messageV1.setRecordingRequestId(message.getRecordingRequestId());
        messageV1.setGroupId(message.getGroupId());
        messageV1.setOutboundGroupId(message.getOutboundGroupId());
        messageV1.setOrderNumber(message.getOrderNumber());
        messageV1.setDirection(message.getDirection());
        messageV1.setStage(message.getStage());
        messageV1.setProcessingType(message.getProcessingType());
        messageV1.setMessageType(message.getMessageType());
        messageV1.setCreationDate(message.getCreationDate());
        messageV1.setCreatedBy(message.getCreatedBy());
        messageV1.setPayloadId(message.getPayloadId());
        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        if (additionalData != null) {
            messageV1.setSourceSystemPlatform(additionalData.getSourceSystemPlatform());
            messageV1.setExternalId(additionalData.getExternalId());
            messageV1.setMessage(additionalData.getMessage());
            messageV1.setPartner(additionalData.getPartner());
            messageV1.setContentType(additionalData.getContentType());
            messageV1.setRefToMessageId(additionalData.getRefToMessageId());
            messageV1.setCorrelationId(additionalData.getCorrelationId());
            messageV1.setFrom(communicationComponentIDToCommunicationComponentIDV1(additionalData.getFrom()));
            messageV1.setTo(communicationComponentIDToCommunicationComponentIDV1(additionalData.getTo()));
            messageV1.setInterfaceInfo(designObjectIDToDesignObjectIDV1(additionalData.getInterfaceInfo()));
            messageV1.setSerializedDynamicConfiguration(additionalData.getSerializedDynamicConfiguration());
            messageV1.setModelStepId(additionalData.getModelStepId());
            messageV1.setChildCount(additionalData.getChildCount());
            messageV1.setBranchId(additionalData.getBranchId());
            messageV1.setActivity(additionalData.getActivity());
            messageV1.setIflowTechnicalName(additionalData.getIflowTechnicalName());
            messageV1.setSerializedTraceMessageProperties(additionalData.getSerializedTraceMessageProperties());
        }
        return messageV1;
    }

    @Override
    public List<MessageV1> messageListToMessageV1List(List<Message> messages) {
        if (messages == null) {
            return null;
        }
        List<MessageV1> list = new ArrayList<>(messages.size());
        for (Message message : messages) {
            list.add(messageToMessageV1(message));
        }
        return list;
    }

    @Override
    public CommunicationComponentIDV1 communicationComponentIDToCommunicationComponentIDV1(CommunicationComponentID communicationComponentID) {
        if (communicationComponentID == null) {
            return null;
        }
        CommunicationComponentIDV1 communicationComponentIDV1 = new CommunicationComponentIDV1();
        communicationComponentIDV1.setPartyID(communicationComponentID.getPartyID());
        communicationComponentIDV1.setComponentID(communicationComponentID.getComponentID());
        return communicationComponentIDV1;
    }

    @Override
    public DesignObjectIDV1 designObjectIDToDesignObjectIDV1(DesignObjectID designObjectID) {
        if (designObjectID == null) {
            return null;
        }
        DesignObjectIDV1 designObjectIDV1 = new DesignObjectIDV1();
        designObjectIDV1.setName(designObjectID.getName());
        designObjectIDV1.setNamespace(designObjectID.getNamespace());
        designObjectIDV1.setSoftwareComponentVersionID(designObjectID.getSoftwareComponentVersionID());
        return designObjectIDV1;
    }
}
