/*
 * Shared base for business-entity controllers, combining read-only searches with actions that
 * start processes. Searches call BusinessEntityService with criteria built from the request DTO, a
 * fixed pair of tracked object types and the caller's organization id, then map the result to
 * response DTOs through the BusinessEntityDtoMapper singleton. Delete and communication-creation
 * requests are first stamped with the current user's identity and organization, then passed to
 * BusinessEntityProcessApi, which returns a process id string. Process contexts are returned only
 * when their organization matches the one supplied.
 */
package com.garravan.irt.rest.abstract_controllers;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.b2b.dto.BusinessEntitiesSearchRequestDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntitiesSearchResponseDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntityGetCommunicationsRequestDto;
import com.garravan.irt.rest.b2b.dto.BusinessEntitySystemWithCommunicationsDto;
import com.garravan.irt.rest.b2b.mapper.BusinessEntityDtoMapper;
import com.garravan.irt.service.b2b.businessentities.BusinessEntityService;
import com.garravan.irt.service.b2b.businessentities.api.BusinessEntityProcessApi;
import com.garravan.irt.service.b2b.businessentities.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.api.DeleteBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.domain.AbstractBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntitiesSearchResult;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntitySystemWithCommunications;
import com.garravan.irt.service.b2b.businessentities.process.BusinessEntityProcessManager;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public abstract class AbstractBusinessEntityController {

    protected final UserSearchService userSearchService;
    protected final BusinessEntityProcessApi businessEntityProcessApi;
    protected final BusinessEntityProcessManager businessEntityProcessManager;
    protected final BusinessEntityService businessEntityService;

    protected BusinessEntitiesSearchResponseDto doSearchPartnerProfiles(BusinessEntitiesSearchRequestDto businessEntitiesSearchRequestDto) {
        // The type list limits this search to cloud trading partners and communication partners.
        // The organization id comes from the current user, not from the request DTO.
        BusinessEntitiesSearchResult result = businessEntityService.searchBusinessEntities(
            businessEntitiesSearchRequestDto.toCriteria(),
            Arrays.asList(TrackedObjectType.CLOUD_TRADING_PARTNER, TrackedObjectType.CLOUD_COMMUNICATION_PARTNER),
            userSearchService.retrieveOrganizationId()
        );
        return BusinessEntityDtoMapper.INSTANCE.toBusinessEntitiesSearchResponseDto(result);
    }

    /**
     * This uses the same flow as the partner search but with the company profile and subsidiary
     * types, so both searches return the same response DTO shape.
     */
    protected BusinessEntitiesSearchResponseDto doSearchCompanyAndSubsidiaries(BusinessEntitiesSearchRequestDto businessEntitiesSearchRequestDto) {
        BusinessEntitiesSearchResult result = businessEntityService.searchBusinessEntities(
            businessEntitiesSearchRequestDto.toCriteria(),
            Arrays.asList(TrackedObjectType.CLOUD_COMPANY_PROFILE, TrackedObjectType.CLOUD_SUBSIDIARY),
            userSearchService.retrieveOrganizationId()
        );
        return BusinessEntityDtoMapper.INSTANCE.toBusinessEntitiesSearchResponseDto(result);
    }

    protected String doDeleteBusinessEntity(DeleteBusinessEntityRequest deleteBusinessEntityRequest) {
        // The caller's name, technical id and organization are set on the request before the
        // process API sees it, replacing whatever the client put in those fields.
        attachCurrentUserInfo(deleteBusinessEntityRequest);
        return businessEntityProcessApi.deleteBusinessEntity(deleteBusinessEntityRequest);
    }

    protected List<BusinessEntitySystemWithCommunicationsDto> doGetBusinessEntityCommunications(BusinessEntityGetCommunicationsRequestDto businessEntityGetCommunicationsRequestDto) {
        // The converted request and the current organization id go to the service together. The
        // resulting domain list is then turned into DTOs by the mapper singleton.
        List<BusinessEntitySystemWithCommunications> businessEntitySystemWithCommunications = businessEntityService.getBusinessEntityCommunications(
            businessEntityGetCommunicationsRequestDto.toGetBusinessEntitiesCommunicationsRequest(),
            userSearchService.retrieveOrganizationId()
        );
        return BusinessEntityDtoMapper.INSTANCE.toBusinessEntitySystemWithCommunicationsDtoList(businessEntitySystemWithCommunications);
    }

    protected String doCreateBusinessEntityCommunications(CreateCommunicationsBusinessEntityRequest createCommunicationsBusinessEntityRequest) {
        // As with deletion, the process API's string result is passed back unchanged. The outcome
        // of the process is not part of this return value.
        attachCurrentUserInfo(createCommunicationsBusinessEntityRequest);
        return businessEntityProcessApi.createCommunications(createCommunicationsBusinessEntityRequest);
    }

    protected AbstractBusinessEntityProcessContext doGetBusinessEntityProcessForOrganization(String processId, String organizationId) {
        AbstractBusinessEntityProcessContext businessEntityProcessContext = businessEntityProcessManager.getBusinessEntityProcessContext(processId);
        // Ownership check: a context from a different organization raises ObjectNotFoundException,
        // so callers get no data from processes outside their organization.
        if (!Objects.equals(organizationId, businessEntityProcessContext.getOrganizationId())) {
            throw new ObjectNotFoundException(String.format("Business entity process with id '%s' was not found", processId));
        }
        return businessEntityProcessContext;
    }

    /**
     * This copies the authorized user's name, technical id and organization id onto any
     * AbstractProcessRequest subtype, which lets both delete and communication requests share it.
     */
    protected void attachCurrentUserInfo(AbstractProcessRequest request) {
        final AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        request.setCurrentUserName(currentUser.getName());
        request.setCurrentUserTechnicalId(currentUser.getTechnicalId());
        request.setOrganizationId(currentUser.getOrganizationId());
    }
}
