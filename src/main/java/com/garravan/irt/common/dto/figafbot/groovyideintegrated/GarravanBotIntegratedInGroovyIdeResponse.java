package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The bot's answer to the Groovy IDE: an explanation, and the updated script when the answer is a
 * script update.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GarravanBotIntegratedInGroovyIdeResponse {

    private String message;
    private String updatedScript;
    private Type type;

    public enum Type {
        CHAT_ONLY,
        SCRIPT_UPDATE
    }
}
