package com.garravan.irt.testing.messagesending.infrastructure.mapper;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.testing.messagesending.infrastructure.dto.SendMessageRequestDto;

import java.util.List;

import org.mapstruct.Mapper;

/**
 * Maps stored send message requests to the DTO of the UI; the implementation is written out in
 * SendMessageRequestInfrastructureMapstructMapperImpl, a Spring bean.
 */
@Mapper(componentModel = "spring")
public interface SendMessageRequestInfrastructureMapstructMapper {

    SendMessageRequestDto transformSendMessageRequestToDTO(SendMessageRequest sendMessageRequest);

    List<SendMessageRequestDto> transformSendMessageRequestsToDTOs(List<SendMessageRequest> sendMessageRequests);
}
