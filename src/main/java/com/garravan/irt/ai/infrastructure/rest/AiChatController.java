package com.garravan.irt.ai.infrastructure.rest;

import com.garravan.irt.ai.application.chat.OpenAiChatService;
import com.garravan.irt.ai.domain.chat.ChatRequest;
import com.garravan.irt.rest.dto.ResponseDto;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The AI chat assistant: one message of the logged-on user, answered within its chat session.
 * OpenAiChatService admits administrators, super users and MCP readers.
 */
@Slf4j
@RestController
@RequestMapping("/api/ai/chat")
@RequiredArgsConstructor
public class AiChatController {

    private final OpenAiChatService openAiChatService;

    /**
     * Sends the message and returns the answer with the chat session id to send the next one in.
     */
    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto chat(@Valid @RequestBody ChatRequest chatRequest) {
        log.debug("POST /api/ai/chat chatSessionId={}", chatRequest.getChatSessionId());
        return ResponseDto.create().data(openAiChatService.chat(chatRequest));
    }
}
