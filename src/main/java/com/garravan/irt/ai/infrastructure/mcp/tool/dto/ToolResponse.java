package com.garravan.irt.ai.infrastructure.mcp.tool.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * What a tool returns to the model: a status ("success", "not_found", "invalid_input",
 * "disambiguation_required"), the data and, for non-success answers, a message.
 *
 * @param <T> type of the data
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ToolResponse<T>(String status, T data, String message) {

    public static final String SUCCESS = "success";
    public static final String NOT_FOUND = "not_found";
    public static final String INVALID_INPUT = "invalid_input";
    public static final String DISAMBIGUATION_REQUIRED = "disambiguation_required";

    public static <T> ToolResponse<T> success(T data) {
        return new ToolResponse<>(SUCCESS, data, null);
    }

    public static <T> ToolResponse<T> notFound(T data, String message) {
        return new ToolResponse<>(NOT_FOUND, data, message);
    }

    public static <T> ToolResponse<T> invalidInput(String message) {
        return new ToolResponse<>(INVALID_INPUT, null, message);
    }

    public static <T> ToolResponse<T> disambiguationRequired(T data, String message) {
        return new ToolResponse<>(DISAMBIGUATION_REQUIRED, data, message);
    }
}
