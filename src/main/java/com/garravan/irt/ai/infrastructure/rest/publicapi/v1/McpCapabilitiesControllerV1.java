/*
 * Serves five POST endpoints under /api/v1/mcp that read iFlow and agent data for the caller's
 * organization. Each handler logs the request body at debug level and asks userSearchService for
 * the organization ID. It then passes request fields with that ID to one capability service and
 * returns the result as JSON. Spring checks the mcp:read authority and runs bean validation on the
 * body before any handler code runs. The class keeps no state of its own between requests.
 */
package com.garravan.irt.ai.infrastructure.rest.publicapi.v1;

import com.garravan.irt.ai.application.agent.AgentCapabilityService;
import com.garravan.irt.ai.application.iflow.IflowDependencyCapabilityService;
import com.garravan.irt.ai.application.iflow.IflowSearchCapabilityService;
import com.garravan.irt.ai.application.iflow.IflowVersionCapabilityService;
import com.garravan.irt.ai.domain.iflow.IflowDependencyGraph;
import com.garravan.irt.ai.domain.iflow.IflowDiffResult;
import com.garravan.irt.ai.domain.iflow.IflowSearchQuery;
import com.garravan.irt.ai.domain.iflow.IflowSearchResponse;
import com.garravan.irt.ai.domain.iflow.IflowVersionListResult;
import com.garravan.irt.ai.infrastructure.rest.publicapi.v1.dto.CompareIflowVersionsRequestV1;
import com.garravan.irt.ai.infrastructure.rest.publicapi.v1.dto.GetIflowDependenciesRequestV1;
import com.garravan.irt.ai.infrastructure.rest.publicapi.v1.dto.ListAgentsRequestV1;
import com.garravan.irt.ai.infrastructure.rest.publicapi.v1.dto.ListIflowVersionsRequestV1;
import com.garravan.irt.ai.infrastructure.rest.publicapi.v1.dto.SearchIflowsRequestV1;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.service.UserSearchService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/v1/mcp")
@Tag(name = "mcp-capabilities")
@RequiredArgsConstructor
public class McpCapabilitiesControllerV1 {

    private final IflowSearchCapabilityService searchService;
    private final IflowDependencyCapabilityService dependencyService;
    private final IflowVersionCapabilityService versionService;
    private final AgentCapabilityService agentService;
    /**
     * Supplies the organization ID in every handler; no request DTO carries one, so the body never
     * chooses the organization.
     */
    private final UserSearchService userSearchService;

    /**
     * Callers without the mcp:read authority are refused by method security; otherwise the search
     * service's response is returned unchanged with status 200.
     */
    @Operation(summary = "Search SAP CPI iFlows")
    @ApiResponse(responseCode = "200", description = "Search results")
    @PreAuthorize("hasAuthority('mcp:read')")
    @PostMapping(value = "/search-iflows", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public IflowSearchResponse searchIflows(@Valid @RequestBody SearchIflowsRequestV1 request) {
        log.debug("POST /api/v1/mcp/search-iflows. Body: {}", request);
        var organizationId = userSearchService.retrieveOrganizationId();
        // Arguments are positional and must follow IflowSearchQuery's constructor order.
        // includeDescription is unboxed only after the null check, so a missing flag becomes false
        // instead of throwing NullPointerException: null gives false, true gives true, false gives
        // false.
        var query = new IflowSearchQuery(
            request.getTrackedObjectIds(), request.getNames(), request.getPackageNames(),
            request.getFromLastChangeDate(), request.getSemanticQuery(),
            request.getAgentSystemName(), request.getAgentId(),
            request.getIncludeDescription() != null && request.getIncludeDescription()
        );
        return searchService.search(query, organizationId);
    }

    /**
     * Returns the service's list of dependency graphs; ids and names are both forwarded and either
     * may be null, since the DTO requires neither.
     */
    @Operation(summary = "Get iFlow dependency graphs")
    @ApiResponse(responseCode = "200", description = "Dependency graphs for the requested iFlows")
    @PreAuthorize("hasAuthority('mcp:read')")
    @PostMapping(value = "/iflow-dependencies", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<IflowDependencyGraph> getIflowDependencies(@Valid @RequestBody GetIflowDependenciesRequestV1 request) {
        log.debug("POST /api/v1/mcp/iflow-dependencies. Body: {}", request);
        var organizationId = userSearchService.retrieveOrganizationId();
        // Argument order is ids, names, system name, agent ID, organization, then a literal false;
        // swapping the two String scope values would still compile but scope by the wrong field.
        return dependencyService.getDependencies(
            request.getIflowIds(), request.getIflowNames(),
            request.getAgentSystemName(), request.getAgentId(),
            organizationId, false
        );
    }

    /**
     * Looks up versions of a single iFlow given by ID or by name; unlike the dependency endpoint,
     * no agent ID is forwarded, only the system name.
     */
    @Operation(summary = "List available versions of an iFlow")
    @ApiResponse(responseCode = "200", description = "Version list for the iFlow")
    @PreAuthorize("hasAuthority('mcp:read')")
    @PostMapping(value = "/list-iflow-versions", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public IflowVersionListResult listIflowVersions(@Valid @RequestBody ListIflowVersionsRequestV1 request) {
        log.debug("POST /api/v1/mcp/list-iflow-versions. Body: {}", request);
        var organizationId = userSearchService.retrieveOrganizationId();
        return versionService.listVersions(
            request.getIflowId(), request.getIflowName(),
            request.getAgentSystemName(),
            organizationId, false
        );
    }

    @Operation(summary = "Compare two iFlow versions")
    @ApiResponse(responseCode = "200", description = "Diff between two versions")
    @PreAuthorize("hasAuthority('mcp:read')")
    @PostMapping(value = "/compare-iflow-versions", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public IflowDiffResult compareIflowVersions(@Valid @RequestBody CompareIflowVersionsRequestV1 request) {
        log.debug("POST /api/v1/mcp/compare-iflow-versions. Body: {}", request);
        var organizationId = userSearchService.retrieveOrganizationId();
        // Source comes before target; reversing them would compile, since both are Strings, yet
        // swap which version the service treats as the source.
        return versionService.compareVersions(
            request.getSourceVersionId(), request.getTargetVersionId(),
            organizationId, false
        );
    }

    /**
     * Lists agents matching the optional ID and system-name filters within the caller's
     * organization, then masks their passwords before returning them.
     */
    @Operation(summary = "List SAP CPI system agents")
    @ApiResponse(responseCode = "200", description = "List of agents")
    @PreAuthorize("hasAuthority('mcp:read')")
    @PostMapping(value = "/list-agents", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<Agent> listAgents(@Valid @RequestBody ListAgentsRequestV1 request) {
        log.debug("POST /api/v1/mcp/list-agents. Body: {}", request);
        var organizationId = userSearchService.retrieveOrganizationId();
        List<Agent> agents = agentService.listAgents(request.getAgentIds(), request.getAgentSystemNames(), organizationId);
        // Stored secrets never leave in the answer (as in AgentController).
        Agent.replacePasswordByStub(agents);
        return agents;
    }
}
