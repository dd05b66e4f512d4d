package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.figafbot.OpenAiRequestMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Chat completion request body with tool definitions; tools are plain JSON-schema maps.
 */
@Getter
@Setter
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OpenAiRequestWithTools {

    private String model;
    private List<OpenAiRequestMessage> messages = new ArrayList<>();
    private List<Map<String, Object>> tools;

    @JsonProperty("tool_choice")
    private String toolChoice;
}
