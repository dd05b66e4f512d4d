package com.garravan.irt.testing.messagesending.infrastructure.mapper;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.testing.messagesending.infrastructure.dto.SendMessageRequestDto;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

/**
 * Maps stored send message requests to the DTO of the UI; MapStruct generates the implementation,
 * a Spring bean. Payload texts are taken from the loaded payload entries.
 */
@Mapper(componentModel = "spring")
public interface SendMessageRequestInfrastructureMapstructMapper {

    @Mapping(target = ".", source = "deserializedAdditionalData")
    @Mapping(target = "requestPayload", source = "requestPayload.stringifiedPayload")
    @Mapping(target = "responsePayload", source = "responsePayload.stringifiedPayload")
    SendMessageRequestDto transformSendMessageRequestToDTO(SendMessageRequest sendMessageRequest);

    List<SendMessageRequestDto> transformSendMessageRequestsToDTOs(List<SendMessageRequest> sendMessageRequests);
}
