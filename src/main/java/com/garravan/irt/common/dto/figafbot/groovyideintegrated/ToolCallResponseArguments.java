package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Arguments of the apply_script_update tool call; the JSON names match the tool's schema.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolCallResponseArguments {

    @JsonProperty("explanation")
    private String explanation;

    @JsonProperty("updated_script")
    private String updatedScript;
}
