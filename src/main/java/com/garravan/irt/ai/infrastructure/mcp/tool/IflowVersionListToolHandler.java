package com.garravan.irt.ai.infrastructure.mcp.tool;

import com.garravan.irt.ai.application.iflow.IflowVersionCapabilityService;
import com.garravan.irt.ai.domain.iflow.IflowVersionListResult;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.ToolResponse;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * MCP tool "list_iflow_versions": the version history of one iFlow given by id or name.
 */
@Slf4j
@Component
public class IflowVersionListToolHandler extends AbstractToolHandler {

    public static final String TOOL_NAME = "list_iflow_versions";

    /**
     * Same text as the tool description McpServerConfig registers.
     */
    public static final String DESCRIPTION = """
            List all available versions of an iFlow.

            Provide iflowId (tracked object ID from a previous search_iflows result) or iflowName to get the version history. Use agentSystemName to scope the lookup when the same name exists on multiple agents.

            If multiple iFlows match the name, the response includes candidates with agentSystemName and url. Present them to the user, then call again with the selected iflowId.

            Result requirements:
            - When url is present, render as: iflowName — url (show the full url so the user can open it). If url is missing, render iflowName.
            - Disambiguation candidates: when url is present, render as: name — agentSystemName — url. If url is missing, render: name — agentSystemName.

            Response contract:
            - status "invalid_input": neither iflowId nor iflowName provided.
            - status "success": resolved. data contains the version list.
            - status "disambiguation_required": multiple iFlows match the name. \
              candidates contains selectable alternatives with agentSystemName.
            - status "not_found": the iFlow could not be found.""";

    /**
     * Same JSON schema as McpServerConfig registers.
     */
    public static final String SCHEMA = """
            {
                "type": "object",
                "properties": {
                    "iflowId": {
                        "type": "string",
                        "description": "Tracked object ID of the iFlow."
                    },
                    "iflowName": {
                        "type": "string",
                        "description": "iFlow name to resolve."
                    },
                    "agentSystemName": {
                        "type": "string",
                        "description": "Agent system name to scope the lookup. Optional unless disambiguation is needed."
                    }
                }
            }
            """;

    private final IflowVersionCapabilityService iflowVersionCapabilityService;

    public IflowVersionListToolHandler(AiAuthorizationService authorizationService, AiObjectMapper objectMapper, IflowVersionCapabilityService iflowVersionCapabilityService) {
        super(authorizationService, objectMapper);
        this.iflowVersionCapabilityService = iflowVersionCapabilityService;
    }

    @Override
    public String getToolName() {
        return TOOL_NAME;
    }

    @Override
    protected ToolResponse<?> execute(Map<String, Object> args, AiAuthorizationProfile profile) {
        String iflowId = StringUtils.trimToNull(getStringParam(args, "iflowId"));
        String iflowName = StringUtils.trimToNull(getStringParam(args, "iflowName"));
        if (iflowId == null && iflowName == null) {
            return ToolResponse.invalidInput("Provide iflowId or iflowName");
        }
        IflowVersionListResult result = iflowVersionCapabilityService.listVersions(
                iflowId,
                iflowName,
                StringUtils.trimToNull(getStringParam(args, "agentSystemName")),
                profile.getOrganizationId(),
                false
        );
        return switch (result.getResolutionStatus()) {
            case RESOLVED -> ToolResponse.success(result);
            case DISAMBIGUATION_REQUIRED -> ToolResponse.disambiguationRequired(result, "Several iFlows match the name; choose one of the candidates");
            case INVALID_INPUT -> ToolResponse.invalidInput("Provide iflowId or iflowName");
            case NOT_FOUND -> ToolResponse.notFound(result, "The iFlow could not be found");
        };
    }
}
