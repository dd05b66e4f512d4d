/*
 * Base for MCP tool handlers: handleWithProfile checks that the caller's profile lists this tool's
 * name, delegates to the subclass's execute, and serializes the returned ToolResponse as JSON text
 * content. Denials and failures are turned into error results instead of propagating. Each call's
 * duration is logged whatever the outcome. Subclasses also get helpers that read loosely typed
 * arguments from the args map.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool;

import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.ToolResponse;

import io.modelcontextprotocol.spec.McpSchema.CallToolResult;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.AccessDeniedException;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Slf4j
public abstract class AbstractToolHandler {

    protected final AiAuthorizationService authorizationService;
    protected final ObjectMapper objectMapper;

    protected AbstractToolHandler(AiAuthorizationService authorizationService,
                                  ObjectMapper objectMapper) {
        this.authorizationService = authorizationService;
        this.objectMapper = objectMapper;
    }

    public abstract String getToolName();

    public CallToolResult handleWithProfile(Map<String, Object> args, AiAuthorizationProfile profile) {
        long startTime = System.currentTimeMillis();

        try {
            // When the name is absent, execute never runs and the denial is returned as an error
            // result below.
            if (!profile.getAllowedToolNames().contains(getToolName())) {
                throw new AccessDeniedException("Insufficient permissions to use tool: " + getToolName());
            }

            ToolResponse<?> result = execute(args, profile);
            return toResult(result);

        } catch (AccessDeniedException e) {
            log.warn("#handleWithProfile: tool={}, user={}, org={}, status=DENIED",
                    getToolName(), profile.getUsername(), profile.getOrganizationId());
            return errorResult("Insufficient permissions: " + e.getMessage());
        } catch (Exception e) {
            log.error("#handleWithProfile: tool={}, user={}, org={}, status=FAILED",
                    getToolName(), profile.getUsername(), profile.getOrganizationId(), e);
            return errorResult("Tool execution failed: " + e.getMessage());
        } finally {
            // Runs after denials and failures too, so every call logs a duration.
            long duration = System.currentTimeMillis() - startTime;
            log.info("#handleWithProfile: tool={}, user={}, org={}, duration={}ms",
                    getToolName(), profile.getUsername(), profile.getOrganizationId(), duration);
        }
    }

    protected abstract ToolResponse<?> execute(Map<String, Object> args, AiAuthorizationProfile profile);

    /**
     * A result that cannot be serialized becomes an error result rather than an exception, so
     * callers always receive a CallToolResult.
     */
    protected CallToolResult toResult(ToolResponse<?> result) {
        try {
            String serializedResult = objectMapper.writeValueAsString(result);
            return buildTextResult(serializedResult, false);
        } catch (JacksonException exception) {
            log.error("Failed to serialize tool result for toolName={}", getToolName(), exception);
            return errorResult("Failed to serialize tool result: " + exception.getMessage());
        }
    }

    protected CallToolResult errorResult(String message) {
        return buildTextResult(message, true);
    }

    private CallToolResult buildTextResult(String text, boolean isError) {
        return CallToolResult.builder()
                .addTextContent(text)
                .isError(isError)
                .build();
    }

    /**
     * Returns null when the key is missing or mapped to null; other types use toString, so 5
     * becomes "5".
     */
    protected String getStringParam(Map<String, Object> args, String key) {
        Object value = args.get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * Accepts a Boolean or a String parsed case-insensitively, so "TRUE" gives true; missing keys,
     * "yes" or the number 1 all give false.
     */
    protected boolean getBooleanParam(Map<String, Object> args, String key) {
        Object value = args.get(key);
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value instanceof String str) {
            return Boolean.parseBoolean(str);
        }
        return false;
    }

    /**
     * Returns an unmodifiable list: each element is converted with toString, and a missing key or
     * non-list value gives an empty list.
     */
    protected List<String> getStringListParam(Map<String, Object> args, String key) {
        Object value = args.get(key);
        if (value instanceof List<?> list) {
            return list.stream()
                    .map(Object::toString)
                    .toList();
        }
        return List.of();
    }

}
