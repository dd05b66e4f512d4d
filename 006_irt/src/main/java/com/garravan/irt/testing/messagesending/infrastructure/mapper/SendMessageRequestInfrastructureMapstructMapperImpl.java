package com.garravan.irt.testing.messagesending.infrastructure.mapper;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.testing.messagesending.infrastructure.dto.SendMessageRequestDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Written-out implementation of SendMessageRequestInfrastructureMapstructMapper; null in, null out.
 * Payload texts are taken from the payload entries when they were loaded and stringified.
 */
@Component
public class SendMessageRequestInfrastructureMapstructMapperImpl implements SendMessageRequestInfrastructureMapstructMapper {

    @Override
    public SendMessageRequestDto transformSendMessageRequestToDTO(SendMessageRequest sendMessageRequest) {
        if (sendMessageRequest == null) {
            return null;
        }
        SendMessageRequestDto sendMessageRequestDto = new SendMessageRequestDto();
        sendMessageRequestDto.setId(sendMessageRequest.getId());
        sendMessageRequestDto.setIntegrationObjectId(sendMessageRequest.getIntegrationObjectId());
        sendMessageRequestDto.setIntegrationObjectType(sendMessageRequest.getIntegrationObjectType());
        sendMessageRequestDto.setIntegrationObjectName(sendMessageRequest.getIntegrationObjectName());
        sendMessageRequestDto.setAgentSystemId(sendMessageRequest.getAgentSystemId());
        sendMessageRequestDto.setCollection(sendMessageRequest.getCollection());
        sendMessageRequestDto.setName(sendMessageRequest.getName());
        sendMessageRequestDto.setUrl(sendMessageRequest.getUrl());
        sendMessageRequestDto.setAdapterType(sendMessageRequest.getAdapterType());
        if (sendMessageRequest.getRequestPayload() != null) {
            sendMessageRequestDto.setRequestPayload(sendMessageRequest.getRequestPayload().getStringifiedPayload());
        }
        if (sendMessageRequest.getResponsePayload() != null) {
            sendMessageRequestDto.setResponsePayload(sendMessageRequest.getResponsePayload().getStringifiedPayload());
        }
        SendMessageRequest.AdditionalData additionalData = sendMessageRequest.getDeserializedAdditionalData();
        sendMessageRequestDto.setRequestMethod(additionalData.getRequestMethod());
        sendMessageRequestDto.setRequestBodyContentType(additionalData.getRequestBodyContentType());
        sendMessageRequestDto.setRequestHeaders(additionalData.getRequestHeaders());
        sendMessageRequestDto.setRuntimeLocationId(additionalData.getRuntimeLocationId());
        sendMessageRequestDto.setExecutionUrl(additionalData.getExecutionUrl());
        sendMessageRequestDto.setResponseStatus(additionalData.getResponseStatus());
        sendMessageRequestDto.setResponseHeaders(additionalData.getResponseHeaders());
        sendMessageRequestDto.setResponseTimeExecution(additionalData.getResponseTimeExecution());
        sendMessageRequestDto.setCorrelationId(additionalData.getCorrelationId());
        sendMessageRequestDto.setMessageProcessingLogId(additionalData.getMessageProcessingLogId());
        return sendMessageRequestDto;
    }

    @Override
    public List<SendMessageRequestDto> transformSendMessageRequestsToDTOs(List<SendMessageRequest> sendMessageRequests) {
        if (sendMessageRequests == null) {
            return null;
        }
        List<SendMessageRequestDto> sendMessageRequestDtos = new ArrayList<>(sendMessageRequests.size());
        for (SendMessageRequest sendMessageRequest : sendMessageRequests) {
            sendMessageRequestDtos.add(transformSendMessageRequestToDTO(sendMessageRequest));
        }
        return sendMessageRequestDtos;
    }
}
