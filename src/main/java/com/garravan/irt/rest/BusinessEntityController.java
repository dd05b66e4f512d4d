/*
 * Exposes REST endpoints under /api/business-entities that turn HTTP requests into calls on the
 * business entity services and wrap each result in a ResponseDto. Searches, reading and creating
 * communications, deletion and the process-result lookup go through helpers inherited from
 * AbstractBusinessEntityController. Infrastructure data, system types, type system versions and
 * auth settings are read from BusinessEntityService, and B2BInfrastructureDtoMapper converts them
 * where a DTO shape is returned. Calls that need an organization id fetch it from
 * UserSearchService on each request, so the controller keeps no per-request state. Creation and
 * deletion return a process id, which a client later passes to the result endpoint to read the
 * process context.
 */
package com.garravan.irt.rest;

import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.abstract_controllers.AbstractBusinessEntityController;
import com.garravan.irt.rest.b2b.dto.BusinessEntitiesSearchRequestDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntityCreateCommunicationsRequestDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntityDeleteRequestDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntityGetCommunicationsRequestDto;
import com.garravan.irt.rest.b2b.mapper.B2BInfrastructureDtoMapper;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.b2b.businessentities.BusinessEntityService;
import com.garravan.irt.service.b2b.businessentities.api.BusinessEntityProcessApi;
import com.garravan.irt.service.b2b.businessentities.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.businessentities.domain.AbstractBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.dto.CreateSystemTypeRequest;
import com.garravan.irt.service.b2b.businessentities.dto.InfrastructureData;
import com.garravan.irt.service.b2b.businessentities.process.BusinessEntityProcessManager;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Declares no fields of its own; businessEntityService, userSearchService and
 * businessEntityProcessApi used below are inherited from the superclass, which receives them in
 * the constructor.
 */
@Slf4j
@RestController
@RequestMapping("/api/business-entities")
public class BusinessEntityController extends AbstractBusinessEntityController {

    /**
     * Hands all four collaborators to the superclass unchanged; as the only constructor, Spring
     * uses it for injection.
     */
    public BusinessEntityController(UserSearchService userSearchService,
                                    BusinessEntityProcessApi businessEntityProcessApi,
                                    BusinessEntityProcessManager businessEntityProcessManager,
                                    BusinessEntityService businessEntityService) {
        super(userSearchService, businessEntityProcessApi, businessEntityProcessManager, businessEntityService);
    }

    @PostMapping("/partner-profiles/search")
    public ResponseDto searchPartnerProfiles(@RequestBody BusinessEntitiesSearchRequestDto request) {
        log.debug("POST /api/business-entities/partner-profiles/search. Request body: {}", request);
        // The search is done by the inherited doSearchPartnerProfiles; this method only logs the
        // body and puts whatever the helper returns into the response data.
        return ResponseDto.create()
            .data(doSearchPartnerProfiles(request));
    }

    @PostMapping("/company-and-subsidiaries/search")
    public ResponseDto searchCompanyAndSubsidiaries(@RequestBody BusinessEntitiesSearchRequestDto request) {
        log.debug("POST /api/business-entities/company-and-subsidiaries/search. Request body: {}", request);
        // Same pattern as the partner profile search, with the same request DTO type but the
        // company-and-subsidiaries helper.
        return ResponseDto.create()
            .data(doSearchCompanyAndSubsidiaries(request));
    }

    @GetMapping("/agent/{agentId}/infrastructure-data")
    public ResponseDto getInfrastructureData(@PathVariable String agentId) {
        log.debug("GET /api/business-entities/agent/{}/infrastructure-data", agentId);
        // The agent id from the path is not enough on its own: the service also gets the
        // organization id from UserSearchService, so the lookup is done within that organization.
        InfrastructureData infrastructureData = businessEntityService.getInfrastructureData(agentId, userSearchService.retrieveOrganizationId());
        // The service's domain object is not sent as is; the mapper singleton INSTANCE converts it
        // to a DTO first.
        return ResponseDto.create().data(B2BInfrastructureDtoMapper.INSTANCE.toInfrastructureDataDto(infrastructureData));
    }

    @GetMapping("/b2b-protected-api-auth-settings")
    public ResponseDto getB2bProtectedApiAuthSettings() {
        log.debug("GET /api/business-entities/b2b-protected-api-auth-settings");
        // Unlike the neighbouring reads, the settings object returned by the service goes into the
        // response without mapping.
        return ResponseDto.create().data(businessEntityService.getB2bProtectedApiAuthSettings(userSearchService.retrieveOrganizationId()));
    }

    @GetMapping("/agent/{agentId}/system-types")
    public ResponseDto getSystemTypes(@PathVariable String agentId) {
        log.debug("GET /api/business-entities/agent/{}/system-types", agentId);
        List<SystemType> systemTypes = businessEntityService.getSystemTypes(agentId, userSearchService.retrieveOrganizationId());
        // Each SystemType in the list is converted by the list variant of the mapper; an empty
        // list from the service gives an empty data list.
        return ResponseDto.create().data(B2BInfrastructureDtoMapper.INSTANCE.toSystemTypeDtoList(systemTypes));
    }

    @GetMapping("/agent/{agentId}/type-system-versions/{typeSystem}")
    public ResponseDto getTypeSystemVersions(@PathVariable String agentId, @PathVariable String typeSystem) {
        log.debug("GET /api/business-entities/agent/{}/type-system-versions/{}", agentId, typeSystem);
        // The typeSystem path segment is passed through as a raw String together with the agent id
        // and organization id.
        List<TypeSystemVersion> typeSystemVersions = businessEntityService.getTypeSystemVersions(agentId, typeSystem, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(B2BInfrastructureDtoMapper.INSTANCE.toTypeSystemVersionDtoList(typeSystemVersions));
    }

    @PostMapping("/communications")
    public ResponseDto getBusinessEntityCommunications(@RequestBody BusinessEntityGetCommunicationsRequestDto request) {
        log.debug("POST /api/business-entities/communications. Request body: {}", request);
        // A read that uses POST so the criteria can travel in a request body; the inherited helper
        // produces the data.
        return ResponseDto.create().data(doGetBusinessEntityCommunications(request));
    }

    @PostMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto createBusinessEntity(@RequestBody CreateBusinessEntityWithComponentsRequest request) {
        log.debug("POST /api/business-entities. Request body: {}", request);
        // Must run before createBusinessEntity so the request carries the current user info when
        // the process is started.
        attachCurrentUserInfo(request);
        String processId = businessEntityProcessApi.createBusinessEntity(request);
        // Only the process id is returned; the message reports that the process started, not that
        // creation finished, and the outcome is read later through GET /result/{processId}.
        return ResponseDto.create().data(processId).message("The creation process for Partner Profiles was successfully started.");
    }

    @DeleteMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto deleteTradingPartner(@RequestBody BusinessEntityDeleteRequestDto partnerProfileActionProcessRequest) {
        log.debug("DELETE /api/business-entities Request body: {}", partnerProfileActionProcessRequest);
        // A DELETE with a request body: the DTO converts itself to the service-level delete
        // request, and the inherited helper starts the deletion process whose id is returned, as
        // in create.
        String processId = doDeleteBusinessEntity(partnerProfileActionProcessRequest.toDeleteBusinessEntityRequest());
        return ResponseDto.create().data(processId).message("The deletion process for Partner Profiles was successfully started.");
    }

    @PostMapping(path = "/create-communications")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto createNewCommunications(@RequestBody BusinessEntityCreateCommunicationsRequestDto request) {
        log.debug("POST /api/business-entities/create-communications. Request body: {}", request);
        // The DTO is converted to the service-level request before the inherited helper runs, and
        // its return value becomes the response data.
        return ResponseDto.create().data(doCreateBusinessEntityCommunications(request.toCreateCommunicationsBusinessEntityRequest()));
    }

    @PostMapping(path = "/system-type")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto createSystemType(@RequestBody CreateSystemTypeRequest createSystemTypeRequest) {
        log.debug("POST /api/business-entities/system-type. Request body: {}", createSystemTypeRequest);
        // Unlike create and delete, this call returns the new system type id directly rather than
        // a process id.
        String systemTypeId = businessEntityService.createSystemType(createSystemTypeRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(systemTypeId).message("System Type created successfully");
    }

    @GetMapping(path = "/result/{processId}")
    public ResponseDto getBusinessEntityProcess(@PathVariable String processId) {
        log.debug("GET /api/business-entities/result/{}", processId);
        // The process is looked up by its id together with the organization id from
        // UserSearchService, and the returned context is sent as the data.
        AbstractBusinessEntityProcessContext processContext = doGetBusinessEntityProcessForOrganization(processId, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(processContext);
    }

}
