package com.garravan.irt.ai.infrastructure.openai;

import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.ai.infrastructure.mcp.tool.AbstractToolHandler;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Registry of MCP tool handlers exposed as OpenAI Responses API function definitions.
 *
 * <p>Builds tool definitions from the public static SCHEMA and DESCRIPTION fields of the
 * {@link AbstractToolHandler} beans injected by Spring.
 * Also provides the dispatch mechanism for executing tool calls by name.</p>
 */
@Slf4j
@Component
public class OpenAiToolRegistry {

    /**
     * Keyed by tool name in injection order; a later handler with the same name replaces the
     * earlier one, keeping the first one's position.
     */
    private final Map<String, AbstractToolHandler> handlersByName = new LinkedHashMap<>();
    /**
     * Holds only handlers whose SCHEMA and DESCRIPTION could be read and parsed, so it can be
     * smaller than handlersByName.
     */
    private final Map<String, ToolDefinition> toolDefinitions = new LinkedHashMap<>();
    private final ObjectMapper objectMapper;

    public OpenAiToolRegistry(List<AbstractToolHandler> handlers, AiObjectMapper objectMapper) {
        this.objectMapper = objectMapper;

        for (AbstractToolHandler handler : handlers) {
            // Duplicate tool names are not rejected: the last handler wins without any warning.
            handlersByName.put(handler.getToolName(), handler);
        }

        // Must run after handlersByName is filled, since definitions are built by iterating it.
        buildToolDefinitions();
    }

    /**
     * Returns tool definitions in Responses API format, filtered to only include
     * tools that are in the given allowed set.
     *
     * @param allowedToolNames tool names to include
     * @return list of tool definition maps
     */
    public List<Map<String, Object>> getResponsesApiTools(Set<String> allowedToolNames) {
        // Order follows toolDefinitions, so output order is stable across calls; an empty allowed
        // set yields an empty list.
        List<Map<String, Object>> tools = new ArrayList<>();

        for (Map.Entry<String, ToolDefinition> entry : toolDefinitions.entrySet()) {
            if (allowedToolNames.contains(entry.getKey())) {
                ToolDefinition def = entry.getValue();
                Map<String, Object> tool = new LinkedHashMap<>();
                tool.put("type", "function");
                tool.put("name", def.name());
                tool.put("description", def.description());
                // The same parameters map is shared by every returned definition, so callers must
                // not modify it.
                tool.put("parameters", def.parameters());
                tools.add(tool);
            }
        }

        return tools;
    }

    /**
     * Executes a tool call by name with the given arguments.
     *
     * @param toolName   the tool name to execute
     * @param args       the tool arguments as a map
     * @param profile    authorization profile passed to the tool handler
     * @return the concatenated text content of the tool result, or a JSON error for an unknown tool
     */
    public String executeToolCall(String toolName, Map<String, Object> args, AiAuthorizationProfile profile) {
        // A handler whose schema failed to load is still found here, so it can be executed even
        // though it was never advertised.
        AbstractToolHandler handler = handlersByName.get(toolName);
        if (handler == null) {
            // The tool name is concatenated unescaped, so a name containing quotes produces
            // invalid JSON.
            return "{\"error\": \"Unknown tool: " + toolName + "\"}";
        }

        McpSchema.CallToolResult result = handler.handleWithProfile(args, profile);
        return extractText(result);
    }

    private String extractText(McpSchema.CallToolResult result) {
        StringBuilder sb = new StringBuilder();
        // Non-text content such as images is dropped; text parts are joined with no separator, so
        // a result with no text gives an empty string.
        for (McpSchema.Content content : result.content()) {
            if (content instanceof McpSchema.TextContent textContent) {
                sb.append(textContent.text());
            }
        }
        return sb.toString();
    }

    private void buildToolDefinitions() {
        for (Map.Entry<String, AbstractToolHandler> entry : handlersByName.entrySet()) {
            String toolName = entry.getKey();
            AbstractToolHandler handler = entry.getValue();
            try {
                // getField only sees public fields, including inherited ones; a null SCHEMA makes
                // readTree fail outside the caught exceptions.
                String schema = (String) handler.getClass().getField("SCHEMA").get(null);
                String description = (String) handler.getClass().getField("DESCRIPTION").get(null);
                JsonNode parametersNode = objectMapper.readTree(schema);
                Map<String, Object> parameters = objectMapper.convertValue(parametersNode, Map.class);
                toolDefinitions.put(toolName, new ToolDefinition(toolName, description, parameters));
            } catch (NoSuchFieldException | IllegalAccessException | JacksonException e) {
                // A bad handler is logged and skipped rather than failing startup, so the rest of
                // the tools remain available.
                log.error("Tool handler {} is missing SCHEMA/DESCRIPTION field or has invalid JSON — tool will NOT be available. "
                        + "Ensure the handler class has public static final String SCHEMA and DESCRIPTION fields.", toolName, e);
            }
        }
    }

    private record ToolDefinition(String name, String description, Map<String, Object> parameters) {}
}
