package com.garravan.irt.ai.infrastructure.mcp.tool;

import com.garravan.irt.ai.application.iflow.IflowSearchCapabilityService;
import com.garravan.irt.ai.domain.iflow.IflowSearchQuery;
import com.garravan.irt.ai.domain.iflow.IflowSearchResponse;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.ToolResponse;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * MCP tool "search_iflows": exact-filter and semantic search over the iFlows of the caller's organization.
 */
@Slf4j
@Component
public class IflowSearchToolHandler extends AbstractToolHandler {

    public static final String TOOL_NAME = "search_iflows";

    /**
     * Same text as the tool description McpServerConfig registers.
     */
    public static final String DESCRIPTION = """
            Search SAP CPI iFlows using exact filters or semanticQuery, returning the best matching results up to the requested limit if possible.

            Exact filters:
            - agentSystemName: scope search to a specific agent by its system name. If omitted, all agents are searched.
            - agentId: scope search to a specific agent by its ID. Mutually exclusive with agentSystemName.
            - trackedObjectIds: exact tracked object IDs
            - names: exact or partial iFlow names
            - packageNames: package names of iFlows
            - fromLastChangeDate: changed iFlows after this date-time
            Semantic search:
            - semanticQuery: natural-language search by purpose, behavior, or functionality

            Response contract:
            - status "success": { status, data: { results: [...], candidates: [...], returnedCount: N } }
            - status "not_found": { status, data: { results: [], candidates: [...], returnedCount: 0 } }
              candidates contains alternative iFlow suggestions (each with name, agentSystemName, and id) the user can choose to re-search.
              returnedCount is the number of matched results in this response (not a total count).

            Result requirements:
            - Every returned iFlow in results includes id, name, agentSystemName, and url (if available).
            - When url is present, render as: iFlowName — agentSystemName — url (show the full url so the user can open it). If url is missing, render: iFlowName — agentSystemName.
            Agent scope:
            - If no agent is specified, all agents in the organization are searched automatically.

            Rules:
            - Use only filters explicitly requested by the user.
            - Omit filters the user did not request. Do not send empty strings, empty arrays, or placeholder values for omitted filters.
            - Do not infer omitted filters.
            - Do not use wildcards unless the user explicitly asks for them.
            - Do not inherit agentSystemName, agentId, or any other search filters from previous queries unless the user explicitly refers to the previous scope, for example: "in the same agent", "from those results", or "within demotenant".
            - Each user query must be interpreted independently unless the user explicitly requests continuation of the previous scope.
            - Use names only for exact or partial iFlow name lookup.
            - Use semanticQuery for natural-language requests about iFlow purpose, behavior, or functionality.
            - Requests such as "find iFlows that send message events", "find iFlows that use splitters", or "find iFlows used for retries" must use semanticQuery, not names.
            - Set includeDescription=true only when the user explicitly asks for details, summary, description, explanation, or what the iFlow does.
            - Present results that are relevant to the user's request directly using the url field when available. Do not suggest follow-up actions or alternative queries.
            - When a result includes a description, evaluate that description against the user's request and present only the iFlows whose description genuinely matches the intent; omit results whose description does not fit. Order the presented iFlows with the best-fitting match first.
            - Do NOT use this tool for version-related requests (compare versions, list versions, version history). \
              Use list_iflow_versions and compare_iflow_versions instead.
            """;

    /**
     * Same JSON schema as McpServerConfig registers.
     */
    public static final String SCHEMA = """
            {
                "type": "object",
                "properties": {
                    "agentSystemName": {
                        "type": "string",
                        "description": "Agent system name to scope the search. If omitted, all agents are searched."
                    },
                    "agentId": {
                        "type": "string",
                        "description": "Agent ID to scope the search. Mutually exclusive with agentSystemName. If omitted, all agents are searched."
                    },
                    "trackedObjectIds": {
                        "type": "array",
                        "items": {"type": "string"},
                        "description": "Explicit tracked object IDs."
                    },
                    "names": {
                        "type": "array",
                        "items": {"type": "string"},
                        "description": "Exact or partial iFlow names."
                    },
                    "packageNames": {
                        "type": "array",
                        "items": {"type": "string"},
                        "description": "Explicit package names."
                    },
                    "fromLastChangeDate": {
                        "type": "string",
                        "description": "ISO date-time. Return iFlows changed after this value."
                    },
                    "semanticQuery": {
                        "type": "string",
                        "description": "Natural-language semantic search by purpose, behavior, or functionality."
                    },
                    "includeDescription": {
                        "type": "boolean",
                        "description": "Set true only if the user explicitly asks for details, summary, description, explanation, or what the iFlow does."
                    }
                },
                "required": []
            }
            """;

    private final IflowSearchCapabilityService iflowSearchCapabilityService;

    public IflowSearchToolHandler(AiAuthorizationService authorizationService, AiObjectMapper objectMapper, IflowSearchCapabilityService iflowSearchCapabilityService) {
        super(authorizationService, objectMapper);
        this.iflowSearchCapabilityService = iflowSearchCapabilityService;
    }

    @Override
    public String getToolName() {
        return TOOL_NAME;
    }

    @Override
    protected ToolResponse<?> execute(Map<String, Object> args, AiAuthorizationProfile profile) {
        String fromLastChangeDateParam = getStringParam(args, "fromLastChangeDate");
        Date fromLastChangeDate;
        try {
            fromLastChangeDate = parseDate(fromLastChangeDateParam);
        } catch (DateTimeParseException exception) {
            return ToolResponse.invalidInput("fromLastChangeDate is not an ISO date-time: " + fromLastChangeDateParam);
        }
        IflowSearchQuery query = new IflowSearchQuery(
                getStringListParam(args, "trackedObjectIds"),
                getStringListParam(args, "names"),
                getStringListParam(args, "packageNames"),
                fromLastChangeDate,
                StringUtils.trimToNull(getStringParam(args, "semanticQuery")),
                StringUtils.trimToNull(getStringParam(args, "agentSystemName")),
                StringUtils.trimToNull(getStringParam(args, "agentId")),
                getBooleanParam(args, "includeDescription")
        );
        IflowSearchResponse response = iflowSearchCapabilityService.search(query, profile.getOrganizationId());

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("results", response.results());
        data.put("candidates", response.candidates());
        data.put("returnedCount", response.results().size());
        if (response.results().isEmpty()) {
            return ToolResponse.notFound(data, "No iFlows matched the search");
        }
        return ToolResponse.success(data);
    }

    /**
     * Accepts an ISO date-time with offset ("2024-05-01T10:00:00Z") or without it, read in the
     * server's time zone, or a plain date.
     */
    private static Date parseDate(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String trimmed = value.trim();
        try {
            return Date.from(OffsetDateTime.parse(trimmed).toInstant());
        } catch (DateTimeParseException exception) {
            if (trimmed.length() == 10) {
                trimmed = trimmed + "T00:00:00";
            }
            return Date.from(LocalDateTime.parse(trimmed).atZone(ZoneId.systemDefault()).toInstant());
        }
    }
}
