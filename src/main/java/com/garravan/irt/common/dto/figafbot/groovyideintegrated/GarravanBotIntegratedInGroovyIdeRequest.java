package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import com.garravan.irt.common.dto.figafbot.OpenAiPlainMessage;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A Groovy IDE request to the bot: the instruction, the current script, the chat history and
 * what the script is used for.
 */
@Getter
@Setter
@ToString
public class GarravanBotIntegratedInGroovyIdeRequest {

    private String model;
    private String userInstruction;
    @ToString.Exclude
    private String currentScript;
    private List<OpenAiPlainMessage> capturedMessages = new ArrayList<>();
    private String groovyIdeCapability;
    private String functionType;
    private String scriptType;
}
