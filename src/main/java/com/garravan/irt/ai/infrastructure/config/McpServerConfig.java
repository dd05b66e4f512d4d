/*
 * Serves five tools over an MCP endpoint and runs each tool call with the caller's authorization
 * profile. Each profile is looked up by MCP session ID in McpSessionAuthStore when the call
 * arrives. Requests pass through the Origin filter before they reach the transport's router
 * function. The transport then hands tool calls to the McpSyncServer, which sends them to one of
 * the AbstractToolHandler beans. The JSON mapper bean is used both by the transport and to parse
 * each tool's input schema, so every bean here depends on it.
 */
package com.garravan.irt.ai.infrastructure.config;

import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.mcp.tool.AbstractToolHandler;
import com.garravan.irt.ai.infrastructure.mcp.tool.AgentListToolHandler;
import com.garravan.irt.ai.infrastructure.mcp.tool.IflowDependencyToolHandler;
import com.garravan.irt.ai.infrastructure.mcp.tool.IflowSearchToolHandler;
import com.garravan.irt.ai.infrastructure.mcp.tool.IflowVersionDiffToolHandler;
import com.garravan.irt.ai.infrastructure.mcp.tool.IflowVersionListToolHandler;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.springframework.ai.mcp.server.webmvc.transport.WebMvcStreamableServerTransportProvider;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.ServerResponse;

/**
 * <p>
 * Configures the MCP server exposed at {@code /api/mcp} over the Streamable HTTP
 * transport: builds the {@link WebMvcStreamableServerTransportProvider}, registers
 * the tools with the {@link McpSyncServer} and binds each tool call to the
 * {@link AiAuthorizationProfile} stored for the MCP session.
 * <p>
 * This class also installs two filter registrations:
 * <ul>
 *   <li>an <b>Origin check</b> in front of the MCP endpoint that rejects requests
 *       from origins outside the configured allow list, when one is set;</li>
 *   <li>a <b>{@link McpAuthCaptureFilter} registration</b> that is <em>disabled</em>,
 *       so the filter is not added to the servlet filter chain automatically.</li>
 * </ul>
 */
@Slf4j
@Configuration
@RequiredArgsConstructor
public class McpServerConfig {

    /**
     * Read on every tool call rather than once per session, so expiry, eviction or removal of a
     * session takes effect on that session's next call.
     */
    private final McpSessionAuthStore sessionAuthStore;
    /**
     * Supplies the Origin allow list, which is read once when the filter bean is created.
     */
    private final McpProperties mcpProperties;
    /**
     * Wrapped by mcpJsonMapper, so MCP message serialization and tool schema parsing both go
     * through this mapper.
     */
    private final AiObjectMapper aiObjectMapper;

    /**
     * A single mapper instance is injected into the transport provider and into every tool spec,
     * so the wire format and the schemas are handled the same way.
     */
    @Bean
    public McpJsonMapper mcpJsonMapper() {
        return new JacksonMcpJsonMapper(aiObjectMapper);
    }

    /**
     * The endpoint path set here must stay in line with the Origin filter's URL pattern; if one
     * changes without the other, MCP requests skip the Origin check.
     */
    @Bean
    public WebMvcStreamableServerTransportProvider mcpTransportProvider(McpJsonMapper mcpJsonMapper) {
        return WebMvcStreamableServerTransportProvider.builder()
                .jsonMapper(mcpJsonMapper)
                .mcpEndpoint("/api/mcp")
                .build();
    }

    /**
     * Exposing the provider's routes as a bean lets Spring MVC's functional routing serve the MCP
     * endpoint; without this bean no handler would be mapped to the endpoint path.
     */
    @Bean
    public RouterFunction<ServerResponse> mcpRouterFunction(WebMvcStreamableServerTransportProvider transportProvider) {
        return transportProvider.getRouterFunction();
    }

    /**
     * The allow list is captured in a local variable before the anonymous filter is created, so
     * the filter works on the set obtained at startup.
     */
    @Bean
    public FilterRegistrationBean<OncePerRequestFilter> mcpOriginFilter() {
        Set<String> allowedOrigins = mcpProperties.getAllowedOriginsSet();
        FilterRegistrationBean<OncePerRequestFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new OncePerRequestFilter() {
            @Override
            protected void doFilterInternal(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull FilterChain filterChain) throws ServletException, IOException {
                // A request passes when it has no Origin header, when the allow list is empty, or
                // when its Origin is exactly in the set. For example, with an allow list of one
                // origin, a browser request from a different origin gets a 403, while a
                // command-line client that sends no Origin header passes.
                String origin = request.getHeader("Origin");
                if (origin != null && !allowedOrigins.isEmpty() && !allowedOrigins.contains(origin)) {
                    log.warn("#mcpOriginFilter: rejected request with Origin={}", origin);
                    // Returning right after sendError skips filterChain.doFilter, so the MCP
                    // transport never sees a rejected request.
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Origin not allowed");
                    return;
                }
                filterChain.doFilter(request, response);
            }
        });
        registration.addUrlPatterns("/api/mcp/*");
        // Filter registrations with lower order values run earlier; this filter runs before any
        // registration with an order above -50, including ones left at the default lowest
        // precedence.
        registration.setOrder(-50);
        return registration;
    }

    /**
     * Spring Boot registers every Filter bean with the servlet container automatically. This
     * disabled registration stops that for the capture filter, while the filter bean stays in the
     * context.
     */
    @Bean
    public FilterRegistrationBean<McpAuthCaptureFilter> mcpAuthCaptureFilterRegistration(McpAuthCaptureFilter filter) {
        FilterRegistrationBean<McpAuthCaptureFilter> registration = new FilterRegistrationBean<>(filter);
        registration.setEnabled(false); // keep the filter out of the automatic servlet filter chain
        return registration;
    }

    /**
     * Each tool handler is injected as its own bean and bound to exactly one tool name in the list
     * below.
     */
    @Bean
    public McpSyncServer mcpSyncServer(
            WebMvcStreamableServerTransportProvider transportProvider,
            McpJsonMapper mcpJsonMapper,
            AgentListToolHandler agentListHandler,
            IflowSearchToolHandler iflowSearchHandler,
            IflowDependencyToolHandler iflowDependencyHandler,
            IflowVersionListToolHandler iflowVersionListHandler,
            IflowVersionDiffToolHandler iflowVersionDiffHandler) {

        // Each entry has a tool name, a description sent to MCP clients as instructions for the
        // model, and a JSON Schema text block for the arguments. Editing a description changes how
        // clients choose and fill the tool, so the cross-references between tool names inside the
        // descriptions must stay in step with the names given here. A trailing backslash inside a
        // text block joins the next line without a line break. Most schemas declare no required
        // fields, leaving empty-input cases to the handlers' "invalid_input" status. The compare
        // schema is the exception: it lists both version IDs as required.
        List<McpServerFeatures.SyncToolSpecification> tools = List.of(
                createSpec(mcpJsonMapper, "list_agents",
                        """
                                List SAP CPI system agents (connections) for the current organization.

                                When no filters are provided, returns all agents.
                                Use agentIds or agentSystemNames to narrow the result to specific agents.
                                If filters match nothing, automatically falls back to returning all agents.
                                """,
                        """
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
                                """,
                        agentListHandler),
                createSpec(mcpJsonMapper, "search_iflows",
                        """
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
                                """,
                        """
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
                                """,
                        iflowSearchHandler),
                createSpec(mcpJsonMapper, "get_iflow_dependencies",
                        """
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
                                - status "not_found": no iFlows could be found.""",
                        """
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
                                """,
                        iflowDependencyHandler),
                createSpec(mcpJsonMapper, "list_iflow_versions",
                        """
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
                                - status "not_found": the iFlow could not be found.""",
                        """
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
                                """,
                        iflowVersionListHandler),
                createSpec(mcpJsonMapper, "compare_iflow_versions",
                        """
                                Compare two specific versions of an iFlow and return the diff.

                                Requires sourceVersionId and targetVersionId — version UUIDs obtained from a previous list_iflow_versions call.

                                Response contract:
                                - status "invalid_input": sourceVersionId or targetVersionId not provided.
                                - status "success": data contains the version diff.""",
                        """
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
                                """,
                        iflowVersionDiffHandler)
        );

        // The name and version given here are reported to clients during initialization. Passing
        // true to tools marks the tool list as able to change. logging() declares the logging
        // capability. The tools list built above is registered in a single call.
        return McpServer.sync(transportProvider)
                .serverInfo("garravan-ai", "1.0.0")
                .capabilities(McpSchema.ServerCapabilities.builder()
                        .tools(true)
                        .logging()
                        .build())
                .tools(tools)
                .build();
    }

    /**
     * Builds one tool spec from a name, a description, a schema and a handler. The handler call is
     * wrapped in a session check, so no handler runs without a stored profile for the caller's
     * session.
     */
    private McpServerFeatures.SyncToolSpecification createSpec(
            McpJsonMapper mcpJsonMapper,
            String name,
            String description,
            String schema,
            AbstractToolHandler handler) {

        // The schema string is parsed with the shared mapper while the server bean is being built,
        // so a malformed schema text block shows up at startup rather than on a call.
        McpSchema.Tool tool = McpSchema.Tool.builder(name, mcpJsonMapper, schema)
                .description(description)
                .build();

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler((exchange, callToolRequest) -> {
                    // The profile is looked up again on every call instead of being kept from the
                    // session's start, so a session invalidated by principal is refused on its
                    // next call.
                    AiAuthorizationProfile profile = sessionAuthStore.getProfile(exchange.sessionId());
                    // A null profile means the session was never stored, or its entry expired
                    // after the store's one-hour lifetime, was evicted by the size limit, or was
                    // removed. The error goes back as a CallToolResult with isError set, not as an
                    // exception, so the client receives readable text.
                    if (profile == null) {
                        log.warn("#callHandler: no MCP session found for sessionId={}", exchange.sessionId());
                        return McpSchema.CallToolResult.builder()
                                .addTextContent("MCP session not found. Please reconnect with valid credentials.")
                                .isError(true)
                                .build();
                    }
                    // The handler receives the raw argument map of the request together with the
                    // profile found for the session.
                    return handler.handleWithProfile(callToolRequest.arguments(), profile);
                })
                .build();
    }

}
