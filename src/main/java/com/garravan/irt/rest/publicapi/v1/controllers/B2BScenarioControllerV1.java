/*
 * Serves read-only HTTP endpoints for B2B scenarios, scoped to the caller's organization. Each
 * handler first gets the organization id from UserSearchService and then calls
 * B2BScenarioReadService with that id, plus either a filter built from the request or a single
 * integration object id. Each integration object the service returns is turned into a
 * B2BScenarioV1 by fromIntegrationObject. Search also copies the paging figures from the service
 * result into its response. Both endpoints require the 'b2b-scenario:read' authority.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.publicapi.v1.dto.b2bscenario.B2BScenarioSearchRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.b2bscenario.B2BScenarioSearchResponseV1;
import com.garravan.irt.rest.publicapi.v1.dto.b2bscenario.B2BScenarioV1;
import com.garravan.irt.service.b2b.scenario.B2BScenarioReadService;
import com.garravan.irt.service.b2b.scenario.B2BScenarioSearchResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@B2BPublicApi
@Tag(name = "b2b-scenarios")
@RequestMapping(path = "/api/v1/b2b-scenario")
@AllArgsConstructor
@Slf4j
public class B2BScenarioControllerV1 {

    /**
     * Does the lookups; this class only shapes their results for the v1 API.
     */
    private final B2BScenarioReadService b2bScenarioReadService;
    /**
     * Used only to find the organization id of the current caller, which every read is scoped to.
     */
    private final UserSearchService userSearchService;

    @Operation(
        summary = "Search B2B scenarios",
        description = "Returns a page of the B2B scenarios matching the request. An empty request returns all scenarios."
    )
    @PreAuthorize("hasAuthority('b2b-scenario:read')")
    @PostMapping("/search")
    @ResponseStatus(HttpStatus.OK)
    public B2BScenarioSearchResponseV1 searchB2BScenarios(@RequestBody B2BScenarioSearchRequestV1 request) {
        log.debug("POST /api/v1/b2b-scenario/search. Request body: {}", request);

        // The organization id is resolved again on each request and passed twice: once into the
        // filter built by toIntegrationObjectFilter, and once as its own argument to the service.
        String organizationId = userSearchService.retrieveOrganizationId();
        B2BScenarioSearchResult result = b2bScenarioReadService.searchB2BScenarios(
            request.toIntegrationObjectFilter(organizationId), organizationId
        );

        B2BScenarioSearchResponseV1 response = new B2BScenarioSearchResponseV1();
        // Keeps the order of the page the service returned; an empty page gives an empty list.
        // Stream.toList produces an unmodifiable list.
        response.setB2bScenarios(
            result.getIntegrationObjects().stream().map(B2BScenarioV1::fromIntegrationObject).toList()
        );
        // The totals and page numbers are copied from the service result as they are; the
        // controller does no page math of its own.
        response.setTotalCount(result.getTotalCount());
        response.setPageNumber(result.getPageNumber());
        response.setTotalPages(result.getTotalPages());
        return response;
    }

    @Operation(
        summary = "Get a B2B scenario by its integration object id",
        description = "Returns the B2B scenario identified by the given integration object id."
    )
    @PreAuthorize("hasAuthority('b2b-scenario:read')")
    @GetMapping("/{id}")
    @ResponseStatus(HttpStatus.OK)
    public B2BScenarioV1 getB2BScenario(
        @Parameter(
            description = "The integrationObjectId of the B2B scenario (the B2BScenarioV1.integrationObjectId field). " +
                "Must be exactly the integrationObjectId — not trackedObjectId, trackedObjectGroupId, " +
                "b2bScenarioObjectDataId, or cpiIntegrationObjectDataId.",
            required = true
        )
        @PathVariable("id") String integrationObjectId
    ) {
        log.debug("GET /api/v1/b2b-scenario/{}", integrationObjectId);

        String organizationId = userSearchService.retrieveOrganizationId();
        // The path id goes to the service unchanged, together with the caller's organization.
        // Nothing here catches exceptions, so whatever the service throws for an unknown or
        // foreign id leaves the handler as it is.
        return B2BScenarioV1.fromIntegrationObject(
            b2bScenarioReadService.getB2BScenario(integrationObjectId, organizationId)
        );
    }
}
