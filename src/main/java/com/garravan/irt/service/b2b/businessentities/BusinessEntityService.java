/*
 * Serves B2B trading-partner data for one organization by finding an agent, building a request
 * context from it, and calling the TPM infrastructure client, the business-entity client or the
 * tracked-object store. Several public methods first check the organization's B2B license end date
 * and then require the agent to exist. getSystemTypes, getTypeSystemVersions and createSystemType
 * skip both checks and use the DAO result directly. Business entities come from stored tracked
 * objects mapped field by field, and searchBusinessEntities filters and pages that list in memory.
 * getBusinessEntityCommunications joins systems, system type names and channels from one
 * aggregated TPM object.
 */
package com.garravan.irt.service.b2b.businessentities;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.PropertyServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.b2b.businessentities.dto.B2BProtectedApiAuthSettings;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntitiesSearchResult;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntity;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntitySearchCriteria;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntitySystemWithCommunications;
import com.garravan.irt.service.b2b.businessentities.dto.CreateSystemTypeRequest;
import com.garravan.irt.service.b2b.businessentities.dto.GetBusinessEntitiesCommunicationsRequest;
import com.garravan.irt.service.b2b.businessentities.dto.InfrastructureData;
import com.garravan.irt.service.b2b.businessentities.execution.BusinessEntityClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class BusinessEntityService {

    private final AgentDao agentDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final TpmInfrastructureClient infrastructureClient;
    private final BusinessEntityClient businessEntityClient;
    private final LicenseService licenseService;
    private final PropertyServiceFacade propertyService;

    /**
     * Checks the license and the agent before any remote call, then fills InfrastructureData with
     * five separate client lookups that share one request context. Nothing here catches
     * exceptions, so a failure in any lookup propagates and no partial result is returned.
     */
    public InfrastructureData getInfrastructureData(String agentId, String organizationId) {
        licenseService.validateB2BLicenseEndDate(organizationId);
        Agent agent = requireAgentExists(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        InfrastructureData infrastructureData = new InfrastructureData();
        infrastructureData.setSystemTypes(infrastructureClient.getAllSystemTypes(requestContext));
        infrastructureData.setTypeSystems(infrastructureClient.getAllTypeSystems(requestContext));
        infrastructureData.setProducts(infrastructureClient.getAllProducts(requestContext));
        infrastructureData.setSenderAdapters(infrastructureClient.getSenderAdapters(requestContext));
        infrastructureData.setReceiverAdapters(infrastructureClient.getReceiverAdapters(requestContext));
        return infrastructureData;
    }

    /**
     * Selects the organization's CPI agents that are Integration Suite agents with B2B enabled, a
     * non-null B2B purpose and protected API auth enabled. It returns them with a key value map
     * name read from the organization's properties. No agent id is involved, so only the license
     * is checked.
     */
    public B2BProtectedApiAuthSettings getB2bProtectedApiAuthSettings(String organizationId) {
        licenseService.validateB2BLicenseEndDate(organizationId);
        List<Agent> cpiAgents = agentDao.searchByCriteria(
                AgentSearchCriteria.builder(organizationId)
                        .platforms(List.of(Platform.CPI))
                        .build()
        );
        List<Agent> b2bProtectedApiEnabledAgents = cpiAgents.stream()
                .filter(agent -> {
                    Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
                    return agent.isIntegrationSuite()
                            && additionalData.isEnableB2b()
                            && additionalData.getB2bPurpose() != null
                            && additionalData.isEnableB2bProtectedApiAuth();
                })
                .toList();

        // The static call's result is ignored, so the stubbing acts on the selected agents
        // themselves; unselected CPI agents are left as they are.
        Agent.replacePasswordByStub(b2bProtectedApiEnabledAgents);

        B2BProtectedApiAuthSettings settings = new B2BProtectedApiAuthSettings();
        settings.setB2bAuthKvmName(
                propertyService.getByOrganizationIdAndName(organizationId, "b2bAuthKvmName", "B2B_ProtectedAPIAuth_AS2OwnNamesServiceKeyDetails").getValue()
        );
        settings.setB2bProtectedApiEnabledAgents(b2bProtectedApiEnabledAgents);
        return settings;
    }

    /**
     * Reads the agent with a plain DAO lookup, without the license or existence checks used by
     * requireAgentExists, and returns every system type the client lists for that agent's context.
     */
    public List<SystemType> getSystemTypes(String agentId, String organizationId) {
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return infrastructureClient.getAllSystemTypes(requestContext);
    }

    /**
     * Uses the same unchecked agent lookup as getSystemTypes and returns the versions the client
     * lists for the given type system.
     */
    public List<TypeSystemVersion> getTypeSystemVersions(String agentId, String typeSystem, String organizationId) {
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return infrastructureClient.getTypeSystemVersions(requestContext, typeSystem);
    }

    /**
     * Copies the incoming DTO onto the TPM client's request type and returns whatever string the
     * client returns for the created system type.
     */
    public String createSystemType(CreateSystemTypeRequest request, String organizationId) {
        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // The fully qualified name is needed because the imported DTO has the same simple name,
        // CreateSystemTypeRequest.
        com.garravan.integration.tpm.entity.trading.CreateSystemTypeRequest createSystemTypeRequest = new com.garravan.integration.tpm.entity.trading.CreateSystemTypeRequest();
        createSystemTypeRequest.setDeploymentType(request.getDeploymentType());
        createSystemTypeRequest.setDescription(request.getDescription());
        createSystemTypeRequest.setName(request.getName());
        // The DTO's metadataId is sent as the SAP product; no other mapping is applied.
        createSystemTypeRequest.setSapProduct(request.getMetadataId());
        return infrastructureClient.createSystemType(requestContext, createSystemTypeRequest);
    }

    /**
     * Loads every business entity for the agent, filters them in memory with criteria.matches,
     * then cuts one page from the result. totalCount is the number of matches before paging, so
     * callers can compute further pages.
     */
    public BusinessEntitiesSearchResult searchBusinessEntities(BusinessEntitySearchCriteria criteria,
                                                               List<TrackedObjectType> objectTypes,
                                                               String organizationId) {
        // Validation runs before limit and offset are read, so paging uses only criteria that
        // passed it.
        criteria.validate();
        int limit = criteria.getLimit();
        int offset = criteria.getOffset();

        List<BusinessEntity> matching = getBusinessEntities(criteria.getAgentId(), objectTypes, organizationId).stream()
                .filter(criteria::matches)
                .toList();
        int totalCount = matching.size();

        // a limit of 0 returns all matching entities as a single page
        int fromIndex = limit == 0 ? 0 : Math.min(offset, totalCount);
        // The offset is clamped to totalCount, so an offset past the end gives an empty page
        // instead of an out-of-range subList. For example, 32 matches with limit 10 and offset 25
        // give indexes 25 to 32, which is seven entities; with offset 40 both indexes are 32.
        int toIndex = limit == 0 ? totalCount : Math.min(fromIndex + limit, totalCount);
        // Copying turns the subList view of the unmodifiable match list into an independent,
        // modifiable page.
        List<BusinessEntity> page = new ArrayList<>(matching.subList(fromIndex, toIndex));

        // For example, 32 matches with limit 10 give ceil(3.2) = 4 pages. With limit 0 there is
        // one page, or none when nothing matched.
        int totalPages = limit == 0 ? (totalCount == 0 ? 0 : 1) : (int) Math.ceil((double) totalCount / limit);
        // The page number is 1-based and comes from integer division, so offset 25 with limit 10
        // gives 2 + 1 = page 3. An empty page reports 0 even when the offset is past the end.
        int pageNumber = page.isEmpty() ? 0 : (limit == 0 ? 1 : offset / limit + 1);

        return new BusinessEntitiesSearchResult(page, totalCount, pageNumber, totalPages);
    }

    /**
     * Searches the agent's tracked objects of the requested types, limited by
     * useAliveActualVersion, and maps each one to a BusinessEntity. The list keeps the search
     * order and is empty when nothing is found.
     */
    public List<BusinessEntity> getBusinessEntities(String agentId, List<TrackedObjectType> objectTypes, String organizationId) {
        licenseService.validateB2BLicenseEndDate(organizationId);
        // Called only for its exception on an unknown agent; the returned agent is not needed
        // because the search filters by agentId.
        requireAgentExists(agentId, organizationId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(objectTypes);
        trackedObjectSearchCriteria.useAliveActualVersion();
        List<TrackedObject> trackedObjects = trackedObjectSearchService.searchByCriteria(trackedObjectSearchCriteria, false, false);
        List<BusinessEntity> businessEntities = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            BusinessEntity businessEntity = new BusinessEntity();
            businessEntity.setTrackedObjectType(trackedObject.getObjectType());
            // The tracked object's name becomes the external id, while its displayed name becomes
            // the entity name.
            businessEntity.setExternalId(trackedObject.getName());
            businessEntity.setTrackedObjectId(trackedObject.getId());
            businessEntity.setTrackedObjectGroupId(trackedObject.getGroupId());
            businessEntity.setName(trackedObject.getDisplayedName());
            businessEntity.setShortName(trackedObject.getDeserializedAdditionalData().getTpmBusinessEntityShortName());
            businessEntity.setUrl(trackedObject.getDeserializedAdditionalData().getTpmBusinessEntityUrl());
            businessEntity.setCertificateStatus(trackedObject.getDeserializedAdditionalData().getTpmBusinessEntityCertificateStatus());
            businessEntity.setCountry(trackedObject.getDeserializedAdditionalData().getTpmObjectCountry());
            businessEntity.setCreatedBy(trackedObject.getDeserializedAdditionalData().getTpmObjectCreatedBy());
            businessEntity.setCreatedDate(trackedObject.getDeserializedAdditionalData().getTpmObjectCreatedAt());
            // The last-modified fields come from the tracked object's own change data, whereas the
            // created fields come from the TPM values kept in its additional data.
            businessEntity.setLastModifiedBy(trackedObject.getChangeBy());
            businessEntity.setLastModifiedDate(trackedObject.getLastChangeDate());
            businessEntity.setParentCompanyId(trackedObject.getDeserializedAdditionalData().getParentCompanyId());
            businessEntities.add(businessEntity);
        }
        return businessEntities;
    }

    /**
     * Builds one result per key of the aggregated object's systemIdToChannels map, in that map's
     * iteration order. Each result holds the system's details, its type's name and one
     * Communication per channel. A system without an entry in that map produces no result.
     */
    public List<BusinessEntitySystemWithCommunications> getBusinessEntityCommunications(
            GetBusinessEntitiesCommunicationsRequest request,
            String organizationId
    ) {
        request.validate();
        licenseService.validateB2BLicenseEndDate(organizationId);
        Agent agent = requireAgentExists(request.getAgentId(), organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        List<SystemType> allSystemTypes = infrastructureClient.getAllSystemTypes(requestContext);
        // An id-to-name map lets each system's type id be turned into a name without another
        // remote call; a type id missing from the list leaves the type name null.
        Map<String, String> systemTypeMap = Utils.buildMapFromList(
                allSystemTypes,
                SystemType::getId,
                SystemType::getName
        );

        AggregatedTpmObject businessEntity = businessEntityClient.getAggregatedTpmObject(requestContext, request);
        // Systems are indexed by id so they can be joined with the keys of the channel map.
        Map<String, System> systemMap = Utils.buildIdToObjectMap(businessEntity.getSystems(), System::getId);
        List<BusinessEntitySystemWithCommunications> businessEntitySystemWithCommunicationsList = new ArrayList<>();

        for (Entry<String, List<Channel>> entry : businessEntity.getSystemIdToChannels().entrySet()) {
            // Each key of systemIdToChannels must name a system in getSystems, because the
            // looked-up system is used right away without a null check.
            System system = systemMap.get(entry.getKey());
            BusinessEntitySystemWithCommunications businessEntitySystemWithCommunications = new BusinessEntitySystemWithCommunications();
            businessEntitySystemWithCommunications.setSystemId(system.getId());
            businessEntitySystemWithCommunications.setSystemName(system.getName());
            businessEntitySystemWithCommunications.setSystemAlias(system.getAlias());
            businessEntitySystemWithCommunications.setSystemTypeId(system.getSystemType());
            businessEntitySystemWithCommunications.setSystemTypeName(systemTypeMap.get(system.getSystemType()));
            businessEntitySystemWithCommunications.setSystemPurpose(system.getPurpose());
            // Each channel's endpoint is derived from its raw payload by
            // CommunicationEndpointResolver and may be null.
            for (Channel channel : entry.getValue()) {
                businessEntitySystemWithCommunications.getCommunications().add(
                        new BusinessEntitySystemWithCommunications.Communication(
                                channel.getName(),
                                channel.getAlias(),
                                channel.getDirection(),
                                channel.getAdapterType(),
                                CommunicationEndpointResolver.resolveEndpoint(channel)
                        )
                );
            }
            businessEntitySystemWithCommunicationsList.add(businessEntitySystemWithCommunications);
        }

        return businessEntitySystemWithCommunicationsList;
    }

    /**
     * Turns a null DAO result into ObjectNotFoundException naming the agent id, so callers can use
     * the returned agent without their own null check.
     */
    private Agent requireAgentExists(String agentId, String organizationId) {
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ObjectNotFoundException(String.format("Can't find agent by id %s", agentId));
        }
        return agent;
    }
}
