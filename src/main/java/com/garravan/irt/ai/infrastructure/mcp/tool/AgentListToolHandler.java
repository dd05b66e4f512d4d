package com.garravan.irt.ai.infrastructure.mcp.tool;

import com.garravan.irt.ai.application.agent.AgentCapabilityService;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.ToolResponse;
import com.garravan.irt.common.model.Agent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * MCP tool "list_agents": the SAP CPI agents of the caller's organization, optionally filtered.
 */
@Slf4j
@Component
public class AgentListToolHandler extends AbstractToolHandler {

    public static final String TOOL_NAME = "list_agents";

    /**
     * Same text as the tool description McpServerConfig registers.
     */
    public static final String DESCRIPTION = """
            List SAP CPI system agents (connections) for the current organization.

            When no filters are provided, returns all agents.
            Use agentIds or agentSystemNames to narrow the result to specific agents.
            If filters match nothing, automatically falls back to returning all agents.
            """;

    /**
     * Same JSON schema as McpServerConfig registers.
     */
    public static final String SCHEMA = """
            {
                "type": "object",
                "properties": {
                    "agentIds": {
                        "type": "array",
                        "items": {"type": "string"},
                        "description": "Filter by specific agent IDs."
                    },
                    "agentSystemNames": {
                        "type": "array",
                        "items": {"type": "string"},
                        "description": "Filter by agent system names."
                    }
                },
                "required": []
            }
            """;

    private final AgentCapabilityService agentCapabilityService;

    public AgentListToolHandler(AiAuthorizationService authorizationService, AiObjectMapper objectMapper, AgentCapabilityService agentCapabilityService) {
        super(authorizationService, objectMapper);
        this.agentCapabilityService = agentCapabilityService;
    }

    @Override
    public String getToolName() {
        return TOOL_NAME;
    }

    @Override
    protected ToolResponse<?> execute(Map<String, Object> args, AiAuthorizationProfile profile) {
        List<Agent> agents = agentCapabilityService.listAgents(
                getStringListParam(args, "agentIds"),
                getStringListParam(args, "agentSystemNames"),
                profile.getOrganizationId()
        );
        log.debug("#execute: agents (count)={}", agents.size());
        List<Map<String, Object>> agentSummaries = agents.stream()
                .map(AgentListToolHandler::toSummary)
                .toList();
        return ToolResponse.success(agentSummaries);
    }

    private static Map<String, Object> toSummary(Agent agent) {
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("agentId", agent.getId());
        summary.put("agentSystemName", agent.getSystemId());
        return summary;
    }
}
