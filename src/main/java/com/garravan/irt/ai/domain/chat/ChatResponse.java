package com.garravan.irt.ai.domain.chat;

/**
 * The assistant's answer and the chat session it belongs to.
 */
public record ChatResponse(String message, String chatSessionId) {
}
