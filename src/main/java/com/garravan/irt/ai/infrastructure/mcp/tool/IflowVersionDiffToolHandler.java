package com.garravan.irt.ai.infrastructure.mcp.tool;

import com.garravan.irt.ai.application.iflow.IflowVersionCapabilityService;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.ToolResponse;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * MCP tool "compare_iflow_versions": the differences between two versions of one iFlow.
 */
@Slf4j
@Component
public class IflowVersionDiffToolHandler extends AbstractToolHandler {

    public static final String TOOL_NAME = "compare_iflow_versions";

    /**
     * Same text as the tool description McpServerConfig registers.
     */
    public static final String DESCRIPTION = """
            Compare two specific versions of an iFlow and return the diff.

            Requires sourceVersionId and targetVersionId — version UUIDs obtained from a previous list_iflow_versions call.

            Response contract:
            - status "invalid_input": sourceVersionId or targetVersionId not provided.
            - status "success": data contains the version diff.""";

    /**
     * Same JSON schema as McpServerConfig registers.
     */
    public static final String SCHEMA = """
            {
                "type": "object",
                "properties": {
                    "sourceVersionId": {
                        "type": "string",
                        "description": "Tracked object ID of the source (older) version to compare."
                    },
                    "targetVersionId": {
                        "type": "string",
                        "description": "Tracked object ID of the target (newer) version to compare."
                    }
                },
                "required": ["sourceVersionId", "targetVersionId"]
            }
            """;

    private final IflowVersionCapabilityService iflowVersionCapabilityService;

    public IflowVersionDiffToolHandler(AiAuthorizationService authorizationService, AiObjectMapper objectMapper, IflowVersionCapabilityService iflowVersionCapabilityService) {
        super(authorizationService, objectMapper);
        this.iflowVersionCapabilityService = iflowVersionCapabilityService;
    }

    @Override
    public String getToolName() {
        return TOOL_NAME;
    }

    @Override
    protected ToolResponse<?> execute(Map<String, Object> args, AiAuthorizationProfile profile) {
        String sourceVersionId = StringUtils.trimToNull(getStringParam(args, "sourceVersionId"));
        String targetVersionId = StringUtils.trimToNull(getStringParam(args, "targetVersionId"));
        if (sourceVersionId == null || targetVersionId == null) {
            return ToolResponse.invalidInput("Both sourceVersionId and targetVersionId are required");
        }
        return ToolResponse.success(iflowVersionCapabilityService.compareVersions(
                sourceVersionId,
                targetVersionId,
                profile.getOrganizationId(),
                false
        ));
    }
}
