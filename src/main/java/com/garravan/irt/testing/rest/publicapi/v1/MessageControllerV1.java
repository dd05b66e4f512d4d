/*
 * Offers a single message search at /api/v1/message/search to callers with the message:read
 * authority. The V1 request goes straight to the internal MessageController, and the Message list
 * it returns is converted to MessageV1 objects by the shared MessageStructMapperV1 instance.
 */
package com.garravan.irt.testing.rest.publicapi.v1;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.rest.MessageController;
import com.garravan.irt.testing.rest.publicapi.v1.dto.message.MessageStructMapperV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.message.MessageV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.message.MessagesSearchRequestV1;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@Tag(name = "messages")
@RequestMapping(value = "/api/v1/message")
@Slf4j
@RequiredArgsConstructor
public class MessageControllerV1 {

    /**
     * Lombok's RequiredArgsConstructor builds the constructor that injects this final field.
     */
    private final MessageController messageController;

    @Operation(summary = "Search messages")
    @PreAuthorize("hasAuthority('message:read')")
    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<MessageV1> searchMessages(@RequestBody MessagesSearchRequestV1 messagesSearchRequestV1) {
        // MessagesSearchRequestV1 is passed where the internal search expects its own request
        // type, so it must remain assignable to that type.
        ResponseDto responseDto = messageController.searchMessages(messagesSearchRequestV1);
        // An unchecked cast, so element types are not verified until the mapper reads each
        // Message.
        List<Message> messages = (List<Message>) responseDto.getData();
        return MessageStructMapperV1.INSTANCE.messageListToMessageV1List(messages);
    }
}
