package com.garravan.irt.common.dto.figafbot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Body of a chat completion response; only the fields read by the callers are mapped.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenAiResponse {

    private String id;
    private String model;
    private List<Choice> choices;

    @Getter
    @Setter
    @ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Choice {

        private int index;
        private OpenAiResponseMessage message;

        @JsonProperty("finish_reason")
        private String finishReason;
    }
}
