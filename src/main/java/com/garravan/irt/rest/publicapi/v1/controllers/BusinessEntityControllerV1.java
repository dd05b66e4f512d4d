/*
 * Public v1 REST layer for B2B business entities, split into two families: partner profiles, and
 * company profiles with their subsidiaries. Each handler is a thin wrapper over the do* helpers
 * inherited from AbstractBusinessEntityController. The search and read-communications endpoints
 * answer synchronously. Delete and create-communications only start an asynchronous process and
 * answer 202 with its processId and a polling path; getBusinessEntityProcess reads that process
 * back for the caller's organization. Both families use the same communications request DTOs, so a
 * type guard runs before delegating and rejects a trackedObjectType from the other family.
 * Authorities are split by family and by read or execute.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.abstract_controllers.AbstractBusinessEntityController;
import com.garravan.irt.rest.b2b.dto.BusinessEntitiesSearchRequestDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntitiesSearchResponseDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntityCreateCommunicationsRequestDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntityDeleteRequestDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntityGetCommunicationsRequestDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntitySystemWithCommunicationsDto;
import com.garravan.irt.rest.publicapi.v1.dto.businessentity.BusinessEntityProcessStartResponseV1;
import com.garravan.irt.rest.publicapi.v1.dto.businessentity.BusinessEntityProcessStructMapperV1;
import com.garravan.irt.rest.publicapi.v1.dto.businessentity.BusinessEntityProcessV1;
import com.garravan.irt.service.b2b.businessentities.BusinessEntityService;
import com.garravan.irt.service.b2b.businessentities.api.BusinessEntityProcessApi;
import com.garravan.irt.service.b2b.businessentities.domain.AbstractBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.process.BusinessEntityProcessManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@B2BPublicApi
@Tag(name = "business-entities")
@RequestMapping(path = "/api/v1/b2b")
@Slf4j
public class BusinessEntityControllerV1 extends AbstractBusinessEntityController {

    /**
     * Must match the class mapping "/api/v1/b2b" plus the "/result/{processId}" mapping below,
     * because clients poll the path built from it. For example, processId "p1" gives
     * "/api/v1/b2b/result/p1".
     */
    private static final String RESULT_API_PATH_PREFIX = "/api/v1/b2b/result/";
    private static final String ACCEPTED_RESPONSE_NOTE = "Responds with 202 (Accepted): this only means the process was started, " +
        "not that it will finish successfully. The real outcome must be read from the result endpoint " +
        "(GET " + RESULT_API_PATH_PREFIX + "{processId}).";

    public BusinessEntityControllerV1(
        UserSearchService userSearchService,
        BusinessEntityProcessApi businessEntityProcessApi,
        BusinessEntityProcessManager businessEntityProcessManager,
        BusinessEntityService businessEntityService
    ) {
        // The superclass holds all four collaborators. userSearchService is read directly in
        // getBusinessEntityProcess, so it has to stay visible to this subclass.
        super(userSearchService, businessEntityProcessApi, businessEntityProcessManager, businessEntityService);
    }

    @Operation(
        summary = "Search B2B partner profiles for an agent",
        description = "Returns a page of the trading partners and communication partners that Garravan Tool has " +
            "tracked for the given agent. An empty filter returns all partner profiles."
    )
    @PreAuthorize("hasAuthority('b2b.partner-profile:read')")
    @PostMapping("/partner-profiles/search")
    @ResponseStatus(HttpStatus.OK)
    public BusinessEntitiesSearchResponseDto searchPartnerProfiles(@RequestBody BusinessEntitiesSearchRequestDto request) {
        log.debug("POST /api/v1/b2b/partner-profiles/search. Request body: {}", request);

        // No type guard is needed here, because choosing this endpoint already selects the
        // partner-profile search helper.
        return doSearchPartnerProfiles(request);
    }

    @Operation(
        summary = "Search the B2B company profile and subsidiaries for an agent",
        description = "Returns a page of the company profile and subsidiaries that Garravan Tool has tracked for " +
            "the given agent. An empty filter returns all company/subsidiary entities."
    )
    @PreAuthorize("hasAuthority('b2b.company-and-subsidiary:read')")
    @PostMapping("/company-and-subsidiaries/search")
    @ResponseStatus(HttpStatus.OK)
    public BusinessEntitiesSearchResponseDto searchCompanyAndSubsidiaries(@RequestBody BusinessEntitiesSearchRequestDto request) {
        log.debug("POST /api/v1/b2b/company-and-subsidiaries/search. Request body: {}", request);

        // As with partner profiles, the endpoint decides the family by calling the
        // company/subsidiary helper, so the request carries no type to check.
        return doSearchCompanyAndSubsidiaries(request);
    }

    @Operation(
        summary = "Delete B2B partner profiles",
        description = "Starts the asynchronous deletion of the given partner profiles and returns a processId to poll. " +
            "Requires a valid B2B license. " + ACCEPTED_RESPONSE_NOTE
    )
    @PreAuthorize("hasAuthority('b2b.partner-profile:execute')")
    @DeleteMapping("/partner-profiles")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public BusinessEntityProcessStartResponseV1 deletePartnerProfiles(@RequestBody BusinessEntityDeleteRequestDto request) {
        log.debug("DELETE /api/v1/b2b/partner-profiles. Request body: {}", request);

        // The DTO is converted to the domain delete request, and the superclass starts the process
        // and returns only its id. The 202 status means the process was started, not that it
        // finished.
        String processId = doDeleteBusinessEntity(request.toDeleteBusinessEntityRequest());
        // Pairs the id with the polling path built from RESULT_API_PATH_PREFIX, so clients do not
        // have to construct the URL themselves.
        return new BusinessEntityProcessStartResponseV1(processId, RESULT_API_PATH_PREFIX + processId);
    }

    @Operation(
        summary = "Read the communications of a B2B partner profile",
        description = "Returns, grouped by system, the communications (channels) that Garravan Tool has tracked for the given " +
            "partner profile. Only partner-profile types (CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER) are accepted."
    )
    @PreAuthorize("hasAuthority('b2b.partner-profile:read')")
    @PostMapping("/partner-profiles/communications")
    @ResponseStatus(HttpStatus.OK)
    public List<BusinessEntitySystemWithCommunicationsDto> getPartnerProfileCommunications(@RequestBody BusinessEntityGetCommunicationsRequestDto request) {
        log.debug("POST /api/v1/b2b/partner-profiles/communications. Request body: {}", request);

        // Runs before delegating so that a company or subsidiary type never reaches the shared
        // communications helper through a partner-profile endpoint and its authority.
        requirePartnerProfileType(request.getTrackedObjectType());
        return doGetBusinessEntityCommunications(request);
    }

    @Operation(
        summary = "Create new communications for a B2B partner profile",
        description = "Starts the asynchronous creation of the given communications on the partner profile's systems and " +
            "returns a processId to poll. Requires a valid B2B license. Only partner-profile types " +
            "(CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER) are accepted. " + ACCEPTED_RESPONSE_NOTE
    )
    @PreAuthorize("hasAuthority('b2b.partner-profile:execute')")
    @PostMapping("/partner-profiles/create-communications")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public BusinessEntityProcessStartResponseV1 createPartnerProfileCommunications(@RequestBody BusinessEntityCreateCommunicationsRequestDto request) {
        log.debug("POST /api/v1/b2b/partner-profiles/create-communications. Request body: {}", request);

        // The same guard as the read endpoint. It must run before the process starts, since
        // afterwards the request could no longer be rejected synchronously.
        requirePartnerProfileType(request.getTrackedObjectType());
        String processId = doCreateBusinessEntityCommunications(request.toCreateCommunicationsBusinessEntityRequest());
        return new BusinessEntityProcessStartResponseV1(processId, RESULT_API_PATH_PREFIX + processId);
    }

    @Operation(
        summary = "Read the communications of a B2B company profile or subsidiary",
        description = "Returns, grouped by system, the communications (channels) that Garravan Tool has tracked for the given " +
            "company profile or subsidiary. Only company/subsidiary types (CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY) " +
            "are accepted."
    )
    @PreAuthorize("hasAuthority('b2b.company-and-subsidiary:read')")
    @PostMapping("/company-and-subsidiaries/communications")
    @ResponseStatus(HttpStatus.OK)
    public List<BusinessEntitySystemWithCommunicationsDto> getCompanyAndSubsidiaryCommunications(@RequestBody BusinessEntityGetCommunicationsRequestDto request) {
        log.debug("POST /api/v1/b2b/company-and-subsidiaries/communications. Request body: {}", request);

        // Mirror of the partner-profile check. Without it, a caller holding only the
        // company/subsidiary authority could read partner-profile communications through this
        // endpoint.
        requireCompanyOrSubsidiaryType(request.getTrackedObjectType());
        return doGetBusinessEntityCommunications(request);
    }

    @Operation(
        summary = "Create new communications for a B2B company profile or subsidiary",
        description = "Starts the asynchronous creation of the given communications on the company profile's or subsidiary's " +
            "systems and returns a processId to poll. Requires a valid B2B license. Only company/subsidiary types " +
            "(CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY) are accepted. " + ACCEPTED_RESPONSE_NOTE
    )
    @PreAuthorize("hasAuthority('b2b.company-and-subsidiary:execute')")
    @PostMapping("/company-and-subsidiaries/create-communications")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public BusinessEntityProcessStartResponseV1 createCompanyAndSubsidiaryCommunications(@RequestBody BusinessEntityCreateCommunicationsRequestDto request) {
        log.debug("POST /api/v1/b2b/company-and-subsidiaries/create-communications. Request body: {}", request);

        // Rejects a wrong-family type before any asynchronous process is created, so no processId
        // is issued for it.
        requireCompanyOrSubsidiaryType(request.getTrackedObjectType());
        String processId = doCreateBusinessEntityCommunications(request.toCreateCommunicationsBusinessEntityRequest());
        return new BusinessEntityProcessStartResponseV1(processId, RESULT_API_PATH_PREFIX + processId);
    }

    @Operation(
        summary = "Get the status of a business-entity process",
        description = "Returns the current stage, progress logs and timing of an asynchronous business-entity process " +
            "(e.g. a partner-profile deletion or a communications creation), as started by the corresponding endpoint. " +
            "The processId must belong to the caller's organization."
    )
    @PreAuthorize("hasAnyAuthority('b2b.partner-profile:execute', 'b2b.company-and-subsidiary:execute')")
    @GetMapping("/result/{processId}")
    @ResponseStatus(HttpStatus.OK)
    public BusinessEntityProcessV1 getBusinessEntityProcess(
        @Parameter(
            description = "Id of the business-entity process, as returned by the endpoint that started it.",
            required = true
        )
        @PathVariable("processId") String processId
    ) {
        log.debug("GET /api/v1/b2b/result/{}", processId);

        // The organization id is passed to the lookup so that a process id belonging to another
        // organization is not returned to this caller.
        String organizationId = userSearchService.retrieveOrganizationId();
        AbstractBusinessEntityProcessContext context = doGetBusinessEntityProcessForOrganization(processId, organizationId);
        // Maps the internal process context to the public v1 shape through the mapper's shared
        // static instance.
        return BusinessEntityProcessStructMapperV1.INSTANCE.toBusinessEntityProcessV1(context);
    }

    /**
     * Returns normally only for the two partner-profile types. For any other value it throws
     * IllegalArgumentException, whose message lists the accepted types.
     */
    private void requirePartnerProfileType(TrackedObjectType trackedObjectType) {
        if (!TrackedObjectType.isTpmPartnerProfileType(trackedObjectType)) {
            throw new IllegalArgumentException(
                "trackedObjectType must be a partner profile type: CLOUD_TRADING_PARTNER or CLOUD_COMMUNICATION_PARTNER"
            );
        }
    }

    /**
     * Same contract as requirePartnerProfileType, but accepts only the company-profile and
     * subsidiary types.
     */
    private void requireCompanyOrSubsidiaryType(TrackedObjectType trackedObjectType) {
        if (!TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)) {
            throw new IllegalArgumentException(
                "trackedObjectType must be a company or subsidiary type: CLOUD_COMPANY_PROFILE or CLOUD_SUBSIDIARY"
            );
        }
    }
}
