/*
 * Assembles read-only views of B2B trading objects for one agent in an organization by combining
 * locally tracked objects, found through the DAOs and search service, with live data fetched from
 * the TPM clients. getB2BObjectsData builds the overview lists and their cross-reference maps
 * keyed by group id. getAgreementTemplateData parses one template's JSON payload, validates its
 * version, then fetches systems, channels, identifiers and B2B scenarios remotely and matches them
 * to local MIG, MAG and B2B scenario records. The partner-profile methods follow the same pattern:
 * load the tracked object locally, derive a RequestContext from its agent, then call the TPM
 * client.
 */
package com.garravan.irt.service.b2b.b2bobjects;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.client.CommunicationPartnerPartnerClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.integration.tpm.entity.B2BScenarioInAgreementTemplate;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.TypeSystem;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BScenario;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.VersionComparator;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementTemplateData;
import com.garravan.irt.service.b2b.b2bobjects.dto.B2BObjectsData;
import com.garravan.irt.service.b2b.b2bobjects.dto.BusinessEntityShortInfo;
import com.garravan.irt.service.b2b.b2bobjects.dto.MagVersionShortInfo;
import com.garravan.irt.service.b2b.b2bobjects.dto.PartnerProfileData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a constructor taking every final field below, so Spring injects all
 * collaborators through it and none of them can be reassigned after construction.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class B2BObjectsService implements B2BObjectsServiceFacade {

    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final CompanyProfileClient companyProfileClient;
    private final TradingPartnerClient tradingPartnerClient;
    private final CommunicationPartnerPartnerClient communicationPartnerPartnerClient;
    private final TpmInfrastructureClient tpmInfrastructureClient;
    private final AgreementTemplateClient agreementTemplateClient;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Runs against the tracked template and the request context before any remote reads for that
     * template, so a failing validation stops getAgreementTemplateData before the TPM clients are
     * called.
     */
    private final AgreementTemplateVersionValidator agreementTemplateVersionValidator;

    /**
     * The local lookups run first and need only agentId and organizationId; the agent and its
     * RequestContext are loaded afterwards and serve only the single remote call for type systems.
     */
    public B2BObjectsData getB2BObjectsData(String agentId, String organizationId) {
        log.debug("#getB2BObjectsData: agentId = {}, organizationId = {}", agentId, organizationId);

        List<BusinessEntityShortInfo> companiesAndSubsidiaries = getCompaniesAndSubsidiaries(agentId, organizationId);
        // Maps each company or subsidiary id to the agreement templates linked to it. Ids with no
        // linked template may be absent from the map, which is why the lookups below use
        // getOrDefault.
        Map<String, List<TrackedObjectShortInfo>> companyOrSubsidiaryIdToAgreementTemplates = trackedObjectSearchService.getChildIdToParentsMap(
                Utils.getValuesList(companiesAndSubsidiaries, GeneralShortInfo::getId),
                Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE),
                true
        );

        // Re-keys the templates by the entity's group id rather than its version id, so callers
        // can look them up by group. An entity without templates still gets an empty list, and if
        // two entities share a group id, the one later in the list wins.
        Map<String, List<TrackedObjectShortInfo>> companyOrSubsidiaryGroupIdToAgreementTemplates = new HashMap<>();
        for (TrackedObjectShortInfo companiesAndSubsidiary : companiesAndSubsidiaries) {
            List<TrackedObjectShortInfo> agreementTemplates = companyOrSubsidiaryIdToAgreementTemplates.getOrDefault(companiesAndSubsidiary.getId(), Collections.emptyList());
            companyOrSubsidiaryGroupIdToAgreementTemplates.put(companiesAndSubsidiary.getGroupId(), agreementTemplates);
        }

        List<BusinessEntityShortInfo> partnerProfiles = getPartnerProfiles(agentId, organizationId);
        List<BusinessEntityShortInfo> communicationPartners = getCommunicationPartners(agentId, organizationId);

        // Both derived maps are built from the id-keyed map, not the group-keyed one, so every
        // linked template is considered even when group ids collide.
        Map<String, List<TrackedObjectShortInfo>> agreementTemplateGroupIdToPossibleAgreementTemplates =
                getAgreementTemplateGroupIdToPossibleAgreementTemplates(companyOrSubsidiaryIdToAgreementTemplates, organizationId);

        Map<String, String> agreementTemplateGroupIdToCommunicationPartnerGroupId = getAgreementTemplateGroupIdToCommunicationPartnerGroupId(companyOrSubsidiaryIdToAgreementTemplates);

        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        List<TypeSystem> allTypeSystems = tpmInfrastructureClient.getAllTypeSystems(requestContext);

        return new B2BObjectsData(
                companiesAndSubsidiaries,
                companyOrSubsidiaryGroupIdToAgreementTemplates,
                partnerProfiles,
                agreementTemplateGroupIdToPossibleAgreementTemplates,
                communicationPartners,
                agreementTemplateGroupIdToCommunicationPartnerGroupId,
                allTypeSystems
        );
    }

    @Override
    public AgreementTemplateData getAgreementTemplateData(String agreementTemplateId, String organizationId) {
        log.debug("#getAgreementTemplateData: agreementTemplateId = {}, organizationId = {}", agreementTemplateId, organizationId);

        TrackedObject agreementTemplate = trackedObjectSearchService.getByIdWithInitializedPayloadAndThrowExceptionIfNotFoundOrDeleted(
                agreementTemplateId,
                organizationId
        );
        JSONObject agreementTemplateJsonObject = getAgreementTemplateAsJsonObject(agreementTemplate);

        // getJSONObject and getString throw JSONException when CompanyData, Id or
        // B2BScenarioDetailsId is absent. The optString calls yield an empty string instead, so a
        // missing profile type falls through to the company branch below.
        JSONObject companyDataJsonObject = agreementTemplateJsonObject.getJSONObject("CompanyData");
        String id = companyDataJsonObject.getString("Id");
        String companyProfileType = companyDataJsonObject.optString("SelectedProfileType");
        String parentId = companyDataJsonObject.optString("ParentId");
        String b2BScenarioDetailsId = agreementTemplateJsonObject.getString("B2BScenarioDetailsId");

        Agent agent = agentDao.getByIdAndOrganizationId(agreementTemplate.getAgentId(), organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        agreementTemplateVersionValidator.validate(agreementTemplate, requestContext);

        // Filled with one remote channel call per system, so a profile with three systems costs
        // three extra round trips.
        Map<String, List<Channel>> systemIdToChannelsMap = new HashMap<>();
        List<com.garravan.integration.tpm.entity.trading.System> systems;
        List<Identifier> identifiers;
        // Only the exact value SUBSIDIARY uses the subsidiary endpoints, which need the parent id
        // as well as the entity id. Any other value, including an empty one, is treated as a plain
        // company.
        if ("SUBSIDIARY".equals(companyProfileType)) {
            systems = companyProfileClient.getSubsidiarySystems(requestContext, parentId, id);
            for (com.garravan.integration.tpm.entity.trading.System system : systems) {
                List<Channel> subsidiaryChannels = companyProfileClient.getSubsidiaryChannels(requestContext, parentId, id, system.getId());
                systemIdToChannelsMap.put(system.getId(), subsidiaryChannels);
            }
            identifiers = companyProfileClient.getSubsidiaryIdentifiers(requestContext, parentId, id);
        } else {
            systems = companyProfileClient.getCompanySystems(requestContext, id);
            for (com.garravan.integration.tpm.entity.trading.System system : systems) {
                List<Channel> subsidiaryChannels = companyProfileClient.getCompanyChannels(requestContext, id, system.getId());
                systemIdToChannelsMap.put(system.getId(), subsidiaryChannels);
            }
            identifiers = companyProfileClient.getCompanyIdentifiers(requestContext, id);
        }
        List<B2BScenarioInAgreementTemplate> b2bScenarioInAgreementTemplateList = agreementTemplateClient.getB2BScenariosForAgreementTemplate(
                requestContext,
                agreementTemplate.getExternalVersionId(),
                b2BScenarioDetailsId
        );
        // Preloaded once for all scenarios so that resolving each scenario's type system from its
        // MIG version is a map lookup rather than a query.
        Map<String, TrackedObject> externalVersionIdToMig = getMigVersionsRelatedToB2BScenarios(b2bScenarioInAgreementTemplateList, agent);
        List<B2BScenarioObjectData> b2bScenarioObjectDataList = getAllB2BScenarioObjectDataObjects(agent);
        // All non-deleted MAG versions are kept for the version lists built at the end, while only
        // the actual versions are used to decide which MAGs a scenario uses.
        List<TrackedObject> allAliveMags = getAllAliveMags(agent);
        List<TrackedObject> actualMags = allAliveMags.stream()
                .filter(TrackedObject::isAliveActualVersion)
                .toList();

        List<B2BScenario> b2BScenarios = new ArrayList<>();
        Map<String, AgreementTemplateData.IFlowsData> b2bScenarioIdToIFlowsData = new HashMap<>();
        Map<String, List<TrackedObjectShortInfo>> b2bScenarioIdToMags = new HashMap<>();
        for (B2BScenarioInAgreementTemplate b2BScenarioInAgreementTemplate : b2bScenarioInAgreementTemplateList) {
            B2BScenario b2BScenario = new B2BScenario(
                    b2BScenarioInAgreementTemplate.getAgreementTemplateId(),
                    b2BScenarioInAgreementTemplate.getObjectId(),
                    b2BScenarioInAgreementTemplate.getName(),
                    b2BScenarioInAgreementTemplate.getDirection()
            );
            // Sender and receiver are resolved separately, so one side can come from the
            // scenario's own fields while the other comes from a MIG.
            initSenderTypeSystemAndVersion(b2BScenarioInAgreementTemplate, b2BScenario, externalVersionIdToMig);
            initReceiverTypeSystemAndVersion(b2BScenarioInAgreementTemplate, b2BScenario, externalVersionIdToMig);
            // Both MIG ids are required because the matching filters call equals on them. A
            // scenario missing either one is still returned but gets no entry in the iFlows or MAG
            // maps.
            if (b2BScenarioInAgreementTemplate.getSenderInterchangeMigId() != null && b2BScenarioInAgreementTemplate.getReceiverInterchangeMigId() != null) {
                List<B2BScenarioObjectData> matchingScenarios = filterB2BScenariosUsingSameMigs(b2BScenarioInAgreementTemplate, b2bScenarioObjectDataList).toList();
                AgreementTemplateData.IFlowsData iFlowsData = new AgreementTemplateData.IFlowsData(
                        extractDistinctNames(matchingScenarios, B2BScenarioObjectData::getMainIflowTechnicalName),
                        extractDistinctNames(matchingScenarios, B2BScenarioObjectData::getPreIflowTechnicalName),
                        extractDistinctNames(matchingScenarios, B2BScenarioObjectData::getPostIflowTechnicalName)
                );
                b2bScenarioIdToIFlowsData.put(b2BScenarioInAgreementTemplate.getObjectId(), iFlowsData);
                // Costs two tracked-object searches per scenario, one for the sender MIG and one
                // for the receiver MIG.
                List<TrackedObjectShortInfo> filteredMags = getMagsUsingSameMigs(b2BScenarioInAgreementTemplate, agent, actualMags);
                b2bScenarioIdToMags.put(b2BScenarioInAgreementTemplate.getObjectId(), filteredMags);
            }
            b2BScenarios.add(b2BScenario);
        }

        // The version map is derived from the MAGs matched per scenario, so it covers only MAG
        // groups that at least one scenario uses.
        return new AgreementTemplateData(systems, identifiers, b2BScenarios, systemIdToChannelsMap, b2bScenarioIdToIFlowsData, b2bScenarioIdToMags, getB2BScenarioMagGroupIdToVersions(b2bScenarioIdToMags, allAliveMags));
    }

    @Override
    public PartnerProfileData getPartnerProfileData(String partnerProfileGroupId, String organizationId) {
        log.debug("#getPartnerProfileData: partnerProfileGroupId = {}, organizationId = {}", partnerProfileGroupId, organizationId);

        // The newest version of the group is taken. The remote calls below identify the profile by
        // its name, not by a tracked-object id.
        TrackedObject partnerProfile = trackedObjectSearchService.getLastVersionOfObjectByGroupId(partnerProfileGroupId, organizationId);

        Agent agent = agentDao.getByIdAndOrganizationId(partnerProfile.getAgentId(), organizationId);

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<com.garravan.integration.tpm.entity.trading.System> systems = tradingPartnerClient.getPartnerProfileSystems(requestContext, partnerProfile.getName());
        Map<String, List<Channel>> systemIdToChannelsMap = new HashMap<>();
        for (com.garravan.integration.tpm.entity.trading.System system : systems) {
            // One remote call per system, matching how company channels are gathered in
            // getAgreementTemplateData.
            List<Channel> partnerProfileChannels = tradingPartnerClient.getPartnerProfileChannels(requestContext, partnerProfile.getName(), system.getId());
            systemIdToChannelsMap.put(system.getId(), partnerProfileChannels);
        }
        List<Identifier> identifiers = tradingPartnerClient.getPartnerProfileIdentifiers(requestContext, partnerProfile.getName());

        return new PartnerProfileData(systems, identifiers, systemIdToChannelsMap);
    }

    public PartnerProfileData getCommunicationPartnerProfileData(String communicationPartnerGroupId, String organizationId) {
        log.debug(
                "#getCommunicationPartnerProfileData: communicationPartnerGroupId = {}, organizationId = {}",
                communicationPartnerGroupId,
                organizationId
        );

        TrackedObject communicationPartner = trackedObjectSearchService.getLastVersionOfObjectByGroupId(communicationPartnerGroupId, organizationId);

        Agent agent = agentDao.getByIdAndOrganizationId(communicationPartner.getAgentId(), organizationId);

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // A single aggregated call returns systems and channels together. It carries no
        // identifiers, hence the empty list passed as identifiers below.
        AggregatedTpmObject aggregatedTpmObject = communicationPartnerPartnerClient.getAggregatedPartnerProfile(requestContext, communicationPartner.getName());

        return new PartnerProfileData(aggregatedTpmObject.getSystems(), Collections.emptyList(), aggregatedTpmObject.getSystemIdToChannels());
    }

    @Override
    public JSONObject getAgreementTemplateAsJsonObject(TrackedObject agreementTemplate) {
        // stringifyPayload must run before getStringifiedPayload is read, and it acts on the
        // payload entry held by the template itself. new JSONObject throws JSONException if the
        // text is not a JSON object.
        agreementTemplate.getPayloadEntry().stringifyPayload();
        return new JSONObject(agreementTemplate.getPayloadEntry().getStringifiedPayload());
    }

    /**
     * Companies and subsidiaries are fetched in one search over both object types, limited to the
     * agent and to alive actual versions.
     */
    private List<BusinessEntityShortInfo> getCompaniesAndSubsidiaries(String agentId, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(Arrays.asList(TrackedObjectType.CLOUD_COMPANY_PROFILE, TrackedObjectType.CLOUD_SUBSIDIARY));
        trackedObjectSearchCriteria.useAliveActualVersion();

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria).stream()
                .map(BusinessEntityShortInfo::fromTrackedObject)
                .toList();
    }

    /**
     * Same criteria shape as getCompaniesAndSubsidiaries, restricted to trading partners.
     */
    private List<BusinessEntityShortInfo> getPartnerProfiles(String agentId, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_TRADING_PARTNER));
        trackedObjectSearchCriteria.useAliveActualVersion();

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria).stream()
                .map(BusinessEntityShortInfo::fromTrackedObject)
                .toList();
    }

    /**
     * Same criteria shape again, restricted to communication partners.
     */
    private List<BusinessEntityShortInfo> getCommunicationPartners(String agentId, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_COMMUNICATION_PARTNER));
        trackedObjectSearchCriteria.useAliveActualVersion();

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria).stream()
                .map(BusinessEntityShortInfo::fromTrackedObject)
                .toList();
    }

    /**
     * Builds the template-group-to-partner-group map that getB2BObjectsData returns. Templates
     * linked to several companies are counted once thanks to distinct, which relies on equals of
     * TrackedObjectShortInfo.
     */
    private Map<String, String> getAgreementTemplateGroupIdToCommunicationPartnerGroupId(
            Map<String, List<TrackedObjectShortInfo>> companyOrSubsidiaryIdToAgreementTemplates
    ) {
        List<TrackedObjectShortInfo> allAgreementTemplates = companyOrSubsidiaryIdToAgreementTemplates.values().stream()
                .flatMap(Collection::stream)
                .distinct()
                .toList();
        // With no templates at all, the method returns early and skips the children lookup
        // entirely.
        if (allAgreementTemplates.isEmpty()) {
            return Collections.emptyMap();
        }
        List<String> agreementTemplateIds = Utils.getValuesList(allAgreementTemplates, GeneralShortInfo::getId);
        Map<String, List<TrackedObjectShortInfo>> agreementTemplateIdToCommunicationPartners = trackedObjectSearchService.getParentIdToChildrenMap(
                agreementTemplateIds,
                Collections.singletonList(TrackedObjectType.CLOUD_COMMUNICATION_PARTNER)
        );

        Map<String, String> agreementTemplateGroupIdToCommunicationPartnerGroupId = new HashMap<>();
        for (TrackedObjectShortInfo agreementTemplate : allAgreementTemplates) {
            List<TrackedObjectShortInfo> communicationPartners = agreementTemplateIdToCommunicationPartners.getOrDefault(
                    agreementTemplate.getId(),
                    Collections.emptyList()
            );
            // Only the first communication partner of each template is kept. A template with none
            // is left out of the map, and templates sharing a group id overwrite each other's
            // entry.
            if (!communicationPartners.isEmpty()) {
                agreementTemplateGroupIdToCommunicationPartnerGroupId.put(agreementTemplate.getGroupId(), communicationPartners.get(0).getGroupId());
            }
        }

        return agreementTemplateGroupIdToCommunicationPartnerGroupId;
    }


    /**
     * For each template group, lists the versions a caller may choose from. Versions are sorted
     * ascending, and every actual version is offered. For example, a sorted group [v1, v2, Draft]
     * where only Draft is actual yields [Draft, v2], while a group where only v2 is actual yields
     * [v2].
     */
    private Map<String, List<TrackedObjectShortInfo>> getAgreementTemplateGroupIdToPossibleAgreementTemplates(
            Map<String, List<TrackedObjectShortInfo>> companyOrSubsidiaryIdToAgreementTemplates,
            String organizationId
    ) {
        Map<String, List<TrackedObject>> groupIdToAgreementTemplates = getGroupIdToAgreementTemplates(companyOrSubsidiaryIdToAgreementTemplates, organizationId);

        Map<String, List<TrackedObjectShortInfo>> agreementTemplateGroupIdToPossibleAgreementTemplates = new HashMap<>();
        for (Map.Entry<String, List<TrackedObject>> entry : groupIdToAgreementTemplates.entrySet()) {
            String agreementTemplateGroupId = entry.getKey();
            // The value is copied into a new list before sorting, so the map built by
            // getGroupIdToAgreementTemplates is never reordered in place.
            List<TrackedObject> agreementTemplatesInGroup = new ArrayList<>(entry.getValue());
            agreementTemplatesInGroup.sort(getTrackedObjectVersionComparator());
            List<TrackedObjectShortInfo> possibleAgreementTemplates = new ArrayList<>();
            // The entry is added before the loop, so a group with no actual version still appears,
            // with an empty list.
            agreementTemplateGroupIdToPossibleAgreementTemplates.put(agreementTemplateGroupId, possibleAgreementTemplates);
            for (int i = 0; i < agreementTemplatesInGroup.size(); i++) {
                TrackedObject currentTrackedObject = agreementTemplatesInGroup.get(i);
                TrackedObject previousTrackedObject = i != 0 ? agreementTemplatesInGroup.get(i - 1) : null;
                if (currentTrackedObject.isTpmVersionedObjectActual()) {
                    possibleAgreementTemplates.add(currentTrackedObject.toTrackedObjectShortInfo());
                    // for an actual draft, the version sorted right before it is offered as well
                    if ("Draft".equals(currentTrackedObject.getVersion()) && previousTrackedObject != null) {
                        possibleAgreementTemplates.add(previousTrackedObject.toTrackedObjectShortInfo());
                    }
                }
            }
        }

        return agreementTemplateGroupIdToPossibleAgreementTemplates;
    }

    /**
     * Loads every non-deleted version of each referenced template group, grouped by group id. The
     * search has no agent filter, so it covers the whole organization.
     */
    private Map<String, List<TrackedObject>> getGroupIdToAgreementTemplates(
            Map<String, List<TrackedObjectShortInfo>> companyOrSubsidiaryIdToAgreementTemplates,
            String organizationId
    ) {
        // Group ids repeat when a template is linked to several companies; the duplicates are
        // passed to the search as they are.
        List<String> agreementTemplateGroupIds = companyOrSubsidiaryIdToAgreementTemplates.values()
                .stream()
                .flatMap(Collection::stream)
                .map(TrackedObjectShortInfo::getGroupId).toList();
        // an empty group id list would not filter the search at all
        if (agreementTemplateGroupIds.isEmpty()) {
            return Map.of();
        }
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(agreementTemplateGroupIds);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        return Utils.buildMultiValueMapFromListRemovingDuplicates(
                trackedObjects,
                TrackedObject::getGroupId,
                TrackedObject::getSelf
        );
    }

    /**
     * Orders versions by the numeric version in the additional data, ascending. Equal numbers fall
     * back to last change date, with a null date placed after any real one.
     */
    private Comparator<TrackedObject> getTrackedObjectVersionComparator() {
        return Comparator
                .<TrackedObject>comparingInt(o -> o.getDeserializedAdditionalData().getVersionNumber())
                .thenComparing(TrackedObject::getLastChangeDate, Comparator.nullsLast(Comparator.naturalOrder()));
    }

    /**
     * Gathers the sender and receiver MIG version ids of every scenario, drops the null ones, and
     * loads the matching CLOUD_MIG objects for the agent. The result is keyed by external version
     * id for the init helpers.
     */
    private Map<String, TrackedObject> getMigVersionsRelatedToB2BScenarios(
            List<B2BScenarioInAgreementTemplate> b2bScenarioInAgreementTemplateList,
            Agent agent
    ) {
        List<String> migVersionIds = b2bScenarioInAgreementTemplateList.stream()
                .flatMap(template -> Stream.of(template.getSenderInterchangeMigVersionId(), template.getReceiverInterchangeMigVersionId()))
                .filter(Objects::nonNull)
                .toList();
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setExternalVersionIds(migVersionIds);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_MIG));
        List<TrackedObject> migVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        return Utils.buildIdToObjectMap(migVersions, TrackedObject::getExternalVersionId);
    }

    /**
     * Loads every non-deleted B2B scenario integration object of the agent with its object data
     * requested, and keeps only the scenario-specific part used for MIG matching.
     */
    private List<B2BScenarioObjectData> getAllB2BScenarioObjectDataObjects(Agent agent) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.B2B_SCENARIO);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);

        List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(integrationObjectSearchCriteria);
        return integrationObjects.stream()
                .map(integrationObject -> integrationObject.getCpiIntegrationObjectData().getB2BScenarioObjectData())
                .toList();
    }

    /**
     * Returns all non-deleted MAG versions, not only actual ones. The caller filters the actual
     * ones itself for matching.
     */
    private List<TrackedObject> getAllAliveMags(Agent agent) {
        TrackedObjectSearchCriteria magSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        magSearchCriteria.setAgentId(agent.getId());
        magSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_MAG));
        magSearchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(magSearchCriteria);
    }

    /**
     * Package-private and static, so it depends only on its arguments. It collects the group ids
     * of the MAGs matched to any scenario, then returns every alive version of those groups,
     * grouped by group id. Groups with no alive version are simply absent.
     */
    static Map<String, List<MagVersionShortInfo>> getB2BScenarioMagGroupIdToVersions(
            Map<String, List<TrackedObjectShortInfo>> b2bScenarioIdToMags,
            List<TrackedObject> allAliveMags
    ) {
        Set<String> magGroupIds = b2bScenarioIdToMags.values()
                .stream()
                .flatMap(Collection::stream)
                .map(TrackedObjectShortInfo::getGroupId)
                .collect(Collectors.toSet());

        return allAliveMags.stream()
                .filter(mag -> magGroupIds.contains(mag.getGroupId()))
                .sorted(getMagVersionComparator().reversed())
                .collect(
                        Collectors.groupingBy(
                                TrackedObject::getGroupId,
                                Collectors.mapping(MagVersionShortInfo::fromTrackedObject, Collectors.toList())
                        )
                );
    }

    /**
     * Ascending order by VersionComparator.compareVersions with null versions last, then by last
     * change date with null dates last. The caller reverses it.
     */
    private static Comparator<TrackedObject> getMagVersionComparator() {
        return Comparator.comparing(TrackedObject::getVersion, Comparator.nullsLast(VersionComparator::compareVersions))
                .thenComparing(TrackedObject::getLastChangeDate, Comparator.nullsLast(Comparator.naturalOrder()));
    }

    /**
     * Explicit type-system fields win only when both name and version are non-empty. If either is
     * empty, the sender MIG version is used instead. If that MIG was not loaded, the scenario's
     * sender fields stay unset.
     */
    private void initSenderTypeSystemAndVersion(
            B2BScenarioInAgreementTemplate b2BScenarioInAgreementTemplate,
            B2BScenario b2BScenario,
            Map<String, TrackedObject> externalVersionIdToMig
    ) {
        if (StringUtils.isNotEmpty(b2BScenarioInAgreementTemplate.getSenderInterchangeTypeSystem())
                && StringUtils.isNotEmpty(b2BScenarioInAgreementTemplate.getSenderInterchangeTypeSystemVersion())) {
            b2BScenario.setSenderTypeSystem(b2BScenarioInAgreementTemplate.getSenderInterchangeTypeSystem());
            b2BScenario.setSenderTypeSystemVersion(b2BScenarioInAgreementTemplate.getSenderInterchangeTypeSystemVersion());
        } else if (b2BScenarioInAgreementTemplate.getSenderInterchangeMigVersionId() != null) {
            TrackedObject migVersion = externalVersionIdToMig.get(b2BScenarioInAgreementTemplate.getSenderInterchangeMigVersionId());
            if (migVersion != null) {
                b2BScenario.setSenderTypeSystem(migVersion.getDeserializedAdditionalData().getMigTypeSystem());
                b2BScenario.setSenderTypeSystemVersion(migVersion.getDeserializedAdditionalData().getMigTypeSystemVersion());
            }
        }
    }

    /**
     * Mirrors initSenderTypeSystemAndVersion for the receiver side, using the receiver fields and
     * the receiver MIG version id.
     */
    private void initReceiverTypeSystemAndVersion(
            B2BScenarioInAgreementTemplate b2BScenarioInAgreementTemplate,
            B2BScenario b2BScenario,
            Map<String, TrackedObject> externalVersionIdToMig
    ) {
        if (StringUtils.isNotEmpty(b2BScenarioInAgreementTemplate.getReceiverInterchangeTypeSystem())
                && StringUtils.isNotEmpty(b2BScenarioInAgreementTemplate.getReceiverInterchangeTypeSystemVersion())) {
            b2BScenario.setReceiverTypeSystem(b2BScenarioInAgreementTemplate.getReceiverInterchangeTypeSystem());
            b2BScenario.setReceiverTypeSystemVersion(b2BScenarioInAgreementTemplate.getReceiverInterchangeTypeSystemVersion());
        } else if (b2BScenarioInAgreementTemplate.getReceiverInterchangeMigVersionId() != null) {
            TrackedObject migVersion = externalVersionIdToMig.get(b2BScenarioInAgreementTemplate.getReceiverInterchangeMigVersionId());
            if (migVersion != null) {
                b2BScenario.setReceiverTypeSystem(migVersion.getDeserializedAdditionalData().getMigTypeSystem());
                b2BScenario.setReceiverTypeSystemVersion(migVersion.getDeserializedAdditionalData().getMigTypeSystemVersion());
            }
        }
    }

    /**
     * Keeps the first occurrence of each non-null name in scenario order. For example, names [a,
     * null, a, b] give [a, b].
     */
    private static List<String> extractDistinctNames(
            List<B2BScenarioObjectData> matchingScenarios,
            Function<B2BScenarioObjectData, String> nameExtractor
    ) {
        return matchingScenarios.stream()
                .map(nameExtractor)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    /**
     * A stored scenario matches only when both of its MIGs are set and their GUIDs equal the
     * template scenario's sender and receiver MIG ids. The caller must ensure those two ids are
     * non-null, because equals is called on them.
     */
    private static Stream<B2BScenarioObjectData> filterB2BScenariosUsingSameMigs(
            B2BScenarioInAgreementTemplate b2bScenario,
            List<B2BScenarioObjectData> b2bScenarioObjectDataList
    ) {
        return b2bScenarioObjectDataList.stream()
                .filter(b2bScenarioObjectData -> b2bScenarioObjectData.getSenderMig() != null &&
                        b2bScenario.getSenderInterchangeMigId().equals(b2bScenarioObjectData.getSenderMig().getMigGuid()) &&
                        b2bScenarioObjectData.getReceiverMig() != null &&
                        b2bScenario.getReceiverInterchangeMigId().equals(b2bScenarioObjectData.getReceiverMig().getMigGuid()));
    }

    /**
     * Expands each MIG id into all of its version ids, then keeps the actual MAGs whose source
     * version belongs to the sender MIG and whose target version belongs to the receiver MIG. If
     * either MIG has no tracked versions, the result is empty.
     */
    private List<TrackedObjectShortInfo> getMagsUsingSameMigs(
            B2BScenarioInAgreementTemplate b2bScenario,
            Agent agent,
            List<TrackedObject> mags
    ) {
        List<String> sourceMigVersionIds = getMigExternalVersionIdsByMigExternalId(agent, b2bScenario.getSenderInterchangeMigId());
        List<String> targetMigVersionIds = getMigExternalVersionIdsByMigExternalId(agent, b2bScenario.getReceiverInterchangeMigId());
        return mags.stream()
                .filter(
                        mag -> sourceMigVersionIds.contains(mag.getDeserializedAdditionalData().getSourceMigVersionId()) &&
                                targetMigVersionIds.contains(mag.getDeserializedAdditionalData().getTargetMigVersionId())
                )
                .map(TrackedObject::toTrackedObjectShortInfo)
                .toList();
    }

    /**
     * Looks up every CLOUD_MIG tracked object of the agent with the given external id and returns
     * their external version ids, one per stored version.
     */
    private List<String> getMigExternalVersionIdsByMigExternalId(Agent agent, String migExternalId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_MIG));
        trackedObjectSearchCriteria.setExternalIds(Collections.singletonList(migExternalId));

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria).stream()
                .map(TrackedObject::getExternalVersionId)
                .toList();
    }

}
