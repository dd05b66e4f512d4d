package com.garravan.irt.ai.infrastructure.mcp.tool;

import com.garravan.irt.ai.application.iflow.IflowDependencyCapabilityService;
import com.garravan.irt.ai.domain.iflow.IflowDependencyGraph;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.ToolResponse;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * MCP tool "get_iflow_dependencies": parent and child objects of iFlows given by id or name.
 */
@Slf4j
@Component
public class IflowDependencyToolHandler extends AbstractToolHandler {

    public static final String TOOL_NAME = "get_iflow_dependencies";

    /**
     * Same text as the tool description McpServerConfig registers.
     */
    public static final String DESCRIPTION = """
            Get dependency information for one or more iFlows, including parent and child objects (scripts, mappings, archives, other iFlows).

            Input options (use one):
            - iflowIds: tracked object IDs from a previous search_iflows result.
            - iflowNames: iFlow names to resolve. Provide agentSystemName or agentId to narrow the scope \
              when the same name exists on multiple agents.

            If the user refers to iFlows from a previous search_iflows result, use the trackedObjectIds returned in that result as iflowIds.

            Result requirements:
            - Each dependency graph includes iflowId, iflowName, agentSystemName, and url (if available).
            - When url is present, render as: iFlowName — agentSystemName — url (show the full url so the user can open it). If url is missing, render: iFlowName — agentSystemName.

            Response contract:
            - status "invalid_input": neither iflowIds nor iflowNames provided.
            - status "success": resolved iFlows found. data contains dependency graphs.
            - status "not_found": no iFlows could be found.""";

    /**
     * Same JSON schema as McpServerConfig registers.
     */
    public static final String SCHEMA = """
            {
                "type": "object",
                "properties": {
                    "iflowIds": {
                        "type": "array",
                        "items": {"type": "string"},
                        "description": "Tracked object IDs of the iFlows."
                    },
                    "iflowNames": {
                        "type": "array",
                        "items": {"type": "string"},
                        "description": "iFlow names to resolve to tracked object IDs."
                    },
                    "agentSystemName": {
                        "type": "string",
                        "description": "Agent system name to scope name resolution. Mutually exclusive with agentId. If neither is provided, all agents are searched."
                    },
                    "agentId": {
                        "type": "string",
                        "description": "Agent ID to scope name resolution. Mutually exclusive with agentSystemName. If neither is provided, all agents are searched."
                    }
                }
            }
            """;

    private final IflowDependencyCapabilityService iflowDependencyCapabilityService;

    public IflowDependencyToolHandler(AiAuthorizationService authorizationService, AiObjectMapper objectMapper, IflowDependencyCapabilityService iflowDependencyCapabilityService) {
        super(authorizationService, objectMapper);
        this.iflowDependencyCapabilityService = iflowDependencyCapabilityService;
    }

    @Override
    public String getToolName() {
        return TOOL_NAME;
    }

    @Override
    protected ToolResponse<?> execute(Map<String, Object> args, AiAuthorizationProfile profile) {
        List<String> iflowIds = getStringListParam(args, "iflowIds");
        List<String> iflowNames = getStringListParam(args, "iflowNames");
        if (iflowIds.isEmpty() && iflowNames.isEmpty()) {
            return ToolResponse.invalidInput("Provide iflowIds or iflowNames");
        }
        List<IflowDependencyGraph> graphs = iflowDependencyCapabilityService.getDependencies(
                iflowIds,
                iflowNames,
                StringUtils.trimToNull(getStringParam(args, "agentSystemName")),
                StringUtils.trimToNull(getStringParam(args, "agentId")),
                profile.getOrganizationId(),
                false
        );
        if (graphs.isEmpty()) {
            return ToolResponse.notFound(graphs, "No iFlows could be found");
        }
        return ToolResponse.success(graphs);
    }
}
