/*
 * Builds two overviews of PI-to-CPI migration for one organization and edits the PI-to-CPI links
 * stored on CPI objects. The first overview pairs PI integration objects (ICOs and receiver
 * determinations) with the CPI development iflows and chains whose stored source ids name them.
 * The second lists B2B migration items, then appends the PI operation mappings that no item
 * references. Both builders first load the migration configuration and stop with an exception if
 * it names no PI agents. They then batch-load objects, tags and test-case counts into maps keyed
 * by id or group id and join them in memory. A link is a PI object id held in a set inside the CPI
 * object data's additional data; the link and unlink methods change that set, reserialize it and
 * update the row in a transaction.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IflowChainShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.PiObjectShortInfo;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.B2BMigrationItemDao;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.dto.request.DeleteLinkBetweenPiAndCpiObjectsRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.LinkPiAndCpiObjectsRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.B2BMigrationOverviewItem;
import com.garravan.irt.devops.pitocpimigration.dto.response.B2BMigrationOverviewResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewItem;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewResponse;
import com.garravan.irt.devops.pitocpimigration.exception.MigrationOverviewException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps no state of its own beyond the injected collaborators. Most lookups are scoped by building
 * each search criteria with the caller's organization id.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class MigrationOverviewService {

    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    private final TagDao tagDao;
    private final B2BMigrationItemDao b2bMigrationItemDao;
    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;
    private final IntegrationObjectDao integrationObjectDao;
    /**
     * Supplies the PI agents, the CPI development and production agents, and the map from PI agent
     * id to SWC names that both overview builders read.
     */
    private final MigrationConfigurationService migrationConfigurationService;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Returns one row per link between a development iflow or chain and a PI object, then one row
     * per PI object that no development iflow links to. A non-empty tag id filter keeps only PI
     * objects carrying all of the ids when applyTagsFilterWithConjunction is true, or any of them
     * when it is false.
     */
    public MigrationOverviewResponse buildMigrationOverview(List<String> tagIdsFilter, String organizationId, boolean applyTagsFilterWithConjunction) {
        log.debug("#buildMigrationOverview(List<String> tagIdsFilter, String organizationId): {}, {}", tagIdsFilter, organizationId);

        MigrationConfigurationResponse migrationConfigurationResponse = migrationConfigurationService.getMigrationConfiguration(organizationId);
        // Only the PI agent list is checked here; empty CPI development or production agent lists
        // are allowed and just produce no migrated rows.
        if (CollectionUtils.isEmpty(migrationConfigurationResponse.getPiAgents())) {
            throw new MigrationOverviewException("Please fill in the Migration configuration");
        }

        List<IntegrationObject> piIntegrationObjects = getPiIntegrationObjects(migrationConfigurationResponse, organizationId);
        // Built from every PI object before filtering, so the same map serves both the tag filter
        // below and the tags shown on each row.
        Map<String, List<Tag>> piIntegrationObjectIdToTags = getPiIntegrationObjectIdToTagsMap(piIntegrationObjects, organizationId);
        List<Tag> tagsFilter = Collections.emptyList();
        if (CollectionUtils.isNotEmpty(tagIdsFilter)) {
            TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
            tagSearchCriteria.setTagIds(tagIdsFilter);
            // The loaded Tag objects are only echoed back in the response; the filter itself
            // compares tag ids. For filter [a, b], an object tagged {a, b, c} passes in both
            // modes, while one tagged {a} passes only when conjunction is off.
            tagsFilter = tagDao.searchByCriteria(tagSearchCriteria);
            piIntegrationObjects = piIntegrationObjects.stream()
                .filter(
                    piIntegrationObject -> filterPiIntegrationObjectByTags(
                        piIntegrationObject,
                        piIntegrationObjectIdToTags,
                        tagIdsFilter,
                        applyTagsFilterWithConjunction
                    )
                )
                .collect(Collectors.toList());
        }
        // Holds only PI objects that survived the tag filter, so a development iflow linked to a
        // filtered-out object adds no row for that link.
        Map<String, IntegrationObject> piObjectsMap = Utils.buildIdToObjectMap(piIntegrationObjects, AbstractEntity::getId);

        List<IntegrationObject> developmentIFlows = getCpiIFlows(organizationId, migrationConfigurationResponse.getCpiDevelopmentAgents());
        List<IntegrationObject> productionIFlows = getCpiIFlows(organizationId, migrationConfigurationResponse.getCpiProductionAgents());

        // Keyed by title rather than id, so a development iflow is reported as in production when
        // a production iflow carries the same title.
        Map<String, IntegrationObject> productionIFlowsMap = Utils.buildIdToObjectMap(productionIFlows, IntegrationObject::getTitle);

        // One count query covers every development iflow; an iflow absent from the result shows 0
        // CPI test cases.
        Map<String, Integer> developmentIflowIdToAgentTestCasesCount = Counter.toMap(
            integrationObjectDao.selectAgentTestCasesCountOfIntegrationObjects(
                Utils.getValuesList(
                    developmentIFlows,
                    AbstractEntity::getId
                )
            )
        );

        List<MigrationOverviewItem> migrationOverviewItems = new ArrayList<>();
        Set<String> migratePiObjectIds = new HashSet<>();
        // Yields one row for each pair of development iflow and resolvable source PI object. If PI
        // object P is linked from iflows A and B, it gets two rows but adds only one id to
        // migratePiObjectIds.
        for (IntegrationObject developmentIFlow : developmentIFlows) {
            CpiIntegrationObjectData cpiIntegrationObjectData = developmentIFlow.getConcreteObjectData(CpiIntegrationObjectData.class);
            Set<String> sourcePiIntegrationObjectIds = cpiIntegrationObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds();
            for (String sourcePiIntegrationObjectId : sourcePiIntegrationObjectIds) {
                IntegrationObject piIntegrationObject = piObjectsMap.get(sourcePiIntegrationObjectId);
                // Source ids naming a PI object that is unknown, deleted, a bridge child or
                // filtered out by tags are skipped silently.
                if (piIntegrationObject == null) {
                    continue;
                }
                // The prefixes come from the additional data when present; otherwise the iflow's
                // own technical and displayed names are used.
                String iflowTechnicalNamePrefix = developmentIFlow.getCpiIntegrationObjectData().getDeserializedAdditionalData().getIflowTechnicalNamePrefix();
                if (iflowTechnicalNamePrefix == null) {
                    iflowTechnicalNamePrefix = developmentIFlow.getCpiIntegrationObjectData().getTechnicalName();
                }

                String iflowDisplayedNamePrefix = developmentIFlow.getCpiIntegrationObjectData().getDeserializedAdditionalData().getIflowDisplayedNamePrefix();
                if (iflowDisplayedNamePrefix == null) {
                    iflowDisplayedNamePrefix = developmentIFlow.getCpiIntegrationObjectData().getDisplayedName();
                }

                MigrationOverviewItem migrationOverviewItem = new MigrationOverviewItem();
                migrationOverviewItem.setPiIntegrationObject(new PiObjectShortInfo(piIntegrationObject));
                migrationOverviewItem.setPiTags(piIntegrationObjectIdToTags.get(piIntegrationObject.getId()));
                migrationOverviewItem.setIflowTechnicalNamePrefix(iflowTechnicalNamePrefix);
                migrationOverviewItem.setIflowDisplayedNamePrefix(iflowDisplayedNamePrefix);
                migrationOverviewItem.setPiObjectData(piIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class));
                // A chain row also carries its sender iflow and chained iflows; a plain iflow gets
                // only its short info.
                migrationOverviewItem.setCpiIflow(
                    developmentIFlow.getObjectType() == IntegrationObjectType.CHAIN ?
                        new IflowChainShortInfo(
                            developmentIFlow,
                            cpiIntegrationObjectData.getDeserializedAdditionalData().getSenderIFlow(),
                            cpiIntegrationObjectData.getDeserializedAdditionalData().getChainedIFlows()
                        ) :
                        new CpiObjectShortInfo(developmentIFlow)
                );
                migrationOverviewItem.setPiTestCases(piIntegrationObject.getAgentTestCasesCount());
                migrationOverviewItem.setCpiTestCases(developmentIflowIdToAgentTestCasesCount.getOrDefault(developmentIFlow.getId(), 0));
                migrationOverviewItem.setMigrationVendor(cpiIntegrationObjectData.getDeserializedAdditionalData().getMigrationVendor());
                // Only GARRAVAN-migrated iflows record migratedAt and migratedBy explicitly, with
                // creation date and creator as the fallback. Every other vendor always uses
                // creation date and creator.
                if (MigrationVendor.GARRAVAN.equals(cpiIntegrationObjectData.getDeserializedAdditionalData().getMigrationVendor())) {
                    migrationOverviewItem.setMigratedAt(cpiIntegrationObjectData.getDeserializedAdditionalData().getMigratedAt() != null ?
                        cpiIntegrationObjectData.getDeserializedAdditionalData().getMigratedAt() :
                        cpiIntegrationObjectData.getCreationDate()
                    );
                    migrationOverviewItem.setMigratedBy(cpiIntegrationObjectData.getDeserializedAdditionalData().getMigratedBy() != null ?
                        cpiIntegrationObjectData.getDeserializedAdditionalData().getMigratedBy() :
                        cpiIntegrationObjectData.getCreatedBy()
                    );
                } else {
                    migrationOverviewItem.setMigratedAt(cpiIntegrationObjectData.getCreationDate());
                    migrationOverviewItem.setMigratedBy(cpiIntegrationObjectData.getCreatedBy());
                }

                migrationOverviewItem.setChangedAt(cpiIntegrationObjectData.getModificationDate());
                migrationOverviewItem.setChangedBy(cpiIntegrationObjectData.getModifiedBy());

                // Depends on the title-keyed production map built above.
                migrationOverviewItem.setCpiIflowIsInProduction(productionIFlowsMap.containsKey(developmentIFlow.getTitle()));

                migrationOverviewItems.add(migrationOverviewItem);
                migratePiObjectIds.add(piIntegrationObject.getId());
            }
        }

        // Second pass over the filtered PI objects: each one not linked from any development iflow
        // gets a row with only PI data and tags, and no CPI fields.
        int notMigratedPiObjectsCount = 0;
        for (IntegrationObject piIntegrationObject : piIntegrationObjects) {
            if (migratePiObjectIds.contains(piIntegrationObject.getId())) {
                continue;
            }
            MigrationOverviewItem migrationOverviewItem = new MigrationOverviewItem();
            migrationOverviewItem.setPiIntegrationObject(new PiObjectShortInfo(piIntegrationObject));
            migrationOverviewItem.setPiTestCases(piIntegrationObject.getAgentTestCasesCount());
            migrationOverviewItem.setPiObjectData((ProIntegrationObjectData) piIntegrationObject.getObjectData());
            migrationOverviewItems.add(migrationOverviewItem);
            migrationOverviewItem.setPiTags(piIntegrationObjectIdToTags.get(piIntegrationObject.getId()));
            notMigratedPiObjectsCount++;
        }

        // The migrated count is the number of distinct linked PI objects, not the number of rows.
        // In the A and B example above, P yields two rows and a count of 1.
        return MigrationOverviewResponse.of(
            migrationOverviewItems,
            migratePiObjectIds.size(),
            notMigratedPiObjectsCount,
            tagsFilter
        );
    }

    /**
     * Adds the PI object id to the source set of each listed CPI object that the search returns as
     * not deleted. Requested CPI ids that are not found are skipped without error. The PI id is
     * not checked against existing objects. Because the target is a Set, adding an id that is
     * already linked leaves it unchanged.
     */
    @Transactional
    public void linkPiAndCpiObjects(LinkPiAndCpiObjectsRequest linkPiAndCpiObjectsRequest, String organizationId) {
        log.debug(
            "#linkPiAndCpiObjects(LinkPiAndCpiObjectsRequest linkPiAndCpiObjectsRequest, String organizationId): {}, {}",
            linkPiAndCpiObjectsRequest, organizationId
        );

        boolean batchMode = false;

        // Both preconditions fail through Assert before any lookup, so an empty PI id or an empty
        // CPI id list changes nothing.
        Assert.isTrue(StringUtils.isNotEmpty(linkPiAndCpiObjectsRequest.getPiIntegrationObjectId()), "piIntegrationObjectId should not be empty");
        Assert.notEmpty(linkPiAndCpiObjectsRequest.getCpiIntegrationObjectIds(), "cpiIntegrationObjectIds should not be empty");

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setDeleted(false);
        integrationObjectSearchCriteria.setIntegrationObjectIds(linkPiAndCpiObjectsRequest.getCpiIntegrationObjectIds());
        integrationObjectSearchCriteria.setInitObjectData(true);

        List<IntegrationObject> cpiIntegrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false);

        for (IntegrationObject cpiIntegrationObject : cpiIntegrationObjects) {
            CpiIntegrationObjectData cpiIntegrationObjectData = cpiIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
            cpiIntegrationObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds().add(linkPiAndCpiObjectsRequest.getPiIntegrationObjectId());
            // Writes the changed set back into the serialized additional data, so the update that
            // follows persists the new link.
            cpiIntegrationObjectData.serializeAdditionalData();
            cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, batchMode);
        }
    }

    /**
     * Groups the requests by CPI iflow id, loads all those iflows in one search, and updates each
     * iflow that resolves. The result is the number of PI ids actually removed. For example,
     * requests (I1,P1), (I1,P2), (I2,P1), where I1 links only {P1} and I2 is not found, give
     * {I1:[P1,P2], I2:[P1]}; I2 is skipped, I1 drops P1, and the method returns 1.
     */
    @Transactional
    public int bulkDeleteLinksBetweenPiAndCpiObjects(
        List<DeleteLinkBetweenPiAndCpiObjectsRequest> requests,
        String organizationId
    ) {
        log.debug(
            "#bulkDeleteLinksBetweenPiAndCpiObjects: requests={}, organizationId={}",
            requests,
            organizationId
        );

        // A null or empty request list returns 0 without any query or update.
        if (CollectionUtils.isEmpty(requests)) {
            return 0;
        }

        Map<String, List<String>> cpiIFlowIdToPiIntegrationObjectIds = buildCpiIFlowIdToPiIntegrationObjectIdsMap(requests);

        Map<String, IntegrationObject> cpiIFlowsById = getIntegrationObjectIdToIntegrationObjectMap(
            cpiIFlowIdToPiIntegrationObjectIds.keySet(),
            organizationId
        );

        int removedLinksCount = 0;
        for (Map.Entry<String, List<String>> entry : cpiIFlowIdToPiIntegrationObjectIds.entrySet()) {
            // An id that resolves to no iflow yields null here and is skipped.
            IntegrationObject cpiIntegrationObject = cpiIFlowsById.get(entry.getKey());
            if (cpiIntegrationObject == null) {
                continue;
            }
            removedLinksCount += removeSourcePiIntegrationObjectLinks(cpiIntegrationObject, entry.getValue());
        }
        return removedLinksCount;
    }

    /**
     * Collects every id referenced by the organization's B2B migration items and resolves each
     * kind in one batch. It then builds a row for each item whose operation mapping resolves,
     * belongs to a configured PI agent and matches the tag filter. Last, it appends operation
     * mappings of the configured agents that no item references.
     */
    public B2BMigrationOverviewResponse buildB2BMigrationOverview(List<String> tagIdsFilter, String organizationId, boolean applyTagsFilterWithConjunction) {
        log.debug("#buildB2BMigrationOverview: organizationId = {}", organizationId);

        MigrationConfigurationResponse migrationConfigurationResponse = migrationConfigurationService.getMigrationConfiguration(organizationId);

        if (CollectionUtils.isEmpty(migrationConfigurationResponse.getPiAgents())) {
            throw new MigrationOverviewException("Please fill in the Migration configuration");
        }

        // Used below to drop items whose operation mapping belongs to an agent outside the
        // configured PI agents.
        Map<String, Agent> piAgentIdToAgent = Utils.buildIdToObjectMap(migrationConfigurationResponse.getPiAgents(), AbstractEntity::getId);
        List<B2BMigrationItem> b2BMigrationItems = b2bMigrationItemDao.selectByOrganizationId(organizationId);

        Set<String> operationMappingGroupIds = new HashSet<>();
        Set<String> cpiAgentIds = new HashSet<>();
        Set<String> cpiIflowIntegrationObjectIds = new HashSet<>();
        Set<String> cpiObjectGroupIds = new HashSet<>();
        Set<String> b2bScenarioIntegrationObjectIds = new HashSet<>();

        // First pass only gathers ids. Null agreement and scenario ids are left out, while
        // operation mapping, CPI agent and iflow ids are added as they stand.
        for (B2BMigrationItem b2BMigrationItem : b2BMigrationItems) {
            operationMappingGroupIds.add(b2BMigrationItem.getOperationMappingGroupId());
            cpiAgentIds.add(b2BMigrationItem.getCpiAgentId());
            cpiIflowIntegrationObjectIds.add(b2BMigrationItem.getCpiIflowIntegrationObjectId());
            if (b2BMigrationItem.getAgreementGroupId() != null) {
                cpiObjectGroupIds.add(b2BMigrationItem.getAgreementGroupId());
            }
            if (b2BMigrationItem.getB2bScenarioIntegrationObjectId() != null) {
                b2bScenarioIntegrationObjectIds.add(b2BMigrationItem.getB2bScenarioIntegrationObjectId());
            }
            B2BMigrationRequestData b2bMigrationRequestData = b2BMigrationItem.getDeserializedAdditionalData().getB2bMigrationRequestData();
            // Company-or-subsidiary and partner profile group ids go into the same set as
            // agreement group ids, so one tracked-object lookup resolves all three kinds.
            if (b2bMigrationRequestData != null && b2bMigrationRequestData.getCreateAgreementRequest() != null) {

                CreateAgreementRequest createAgreementRequest = b2bMigrationRequestData.getCreateAgreementRequest();
                if (createAgreementRequest.getSelectedCompanyOrSubsidiaryGroupId() != null) {
                    cpiObjectGroupIds.add(createAgreementRequest.getSelectedCompanyOrSubsidiaryGroupId());
                }

                if (createAgreementRequest.getSelectedPartnerProfileGroupId() != null) {
                    cpiObjectGroupIds.add(createAgreementRequest.getSelectedPartnerProfileGroupId());
                }
            }
        }

        // Unlike the PI overview, this filter keeps the loaded Tag objects and later compares them
        // with row tags as objects through CollectionUtils, not as id strings.
        List<Tag> tagsFilter = Collections.emptyList();
        if (CollectionUtils.isNotEmpty(tagIdsFilter)) {
            TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
            tagSearchCriteria.setTagIds(tagIdsFilter);
            tagsFilter = tagDao.searchByCriteria(tagSearchCriteria);
        }

        // Resolves each group to its latest tracked object version; a group with no result has no
        // entry, and its items are skipped below.
        Map<String, TrackedObject> groupIdToOperationMapping = getGroupIdToOperationMappingMap(operationMappingGroupIds, organizationId);
        List<String> operationMappingIds = Utils.getValuesList(groupIdToOperationMapping.values(), AbstractEntity::getId);
        // Maps each operation mapping id to the ICO tracked objects linked to it; PI test counts
        // and ICO tags for a row come through this map.
        Map<String, List<TrackedObjectShortInfo>> operationMappingIdToIcoTrackedObjectsMap = getOperationMappingIdToLinkedICOs(operationMappingIds);
        List<String> icoGroupIdsLinkedWithOperationMappings = getIcoGroupIdsLinkedWithOperationMappings(operationMappingIdToIcoTrackedObjectsMap);
        Map<String, Integer> icoGroupIdToAgentTestCasesCountMap = getIcoGroupIdToAgentTestCasesCount(icoGroupIdsLinkedWithOperationMappings, organizationId);
        // Group ids of mappings and of linked ICOs are merged so one tag query covers both.
        List<String> operationMappingAndIntegrationObjectGroupIds = new ArrayList<>(operationMappingGroupIds);
        operationMappingAndIntegrationObjectGroupIds.addAll(icoGroupIdsLinkedWithOperationMappings);
        Map<String, List<Tag>> operationMappingOrIntegrationObjectGroupIdToTags = getOperationMappingOrIntegrationObjectGroupIdToTags(operationMappingAndIntegrationObjectGroupIds, organizationId);
        // Passwords are replaced by a stub before the agents are placed on response rows.
        Map<String, Agent> idToAgentMap = getIdToCpiAgentMap(cpiAgentIds, organizationId);
        Map<String, IntegrationObject> cpiIflowsMap = getIntegrationObjectIdToIntegrationObjectMap(cpiIflowIntegrationObjectIds, organizationId);
        Map<String, TrackedObject> groupIdToCpiTrackedObject = getGroupIdToTrackedObjectMap(cpiObjectGroupIds, organizationId);
        Map<String, IntegrationObject> b2bScenariosMap = getIntegrationObjectIdToIntegrationObjectMap(b2bScenarioIntegrationObjectIds, organizationId);
        // One count query for all loaded B2B scenarios; a scenario missing from the result counts
        // 0.
        Map<String, Integer> b2bScenarioIntegrationObjectIdToAgentTestCasesCountMap = Counter.toMap(
            integrationObjectDao.selectAgentTestCasesCountOfIntegrationObjects(
                new ArrayList<>(
                    b2bScenariosMap.keySet()
                )
            )
        );
        // Keyed by the CPI object data id, not the integration object id, matching the lookup on a
        // scenario's data id further down. Scenarios without CPI data or without B2B scenario data
        // are left out.
        Map<String, B2BScenarioObjectData> cpiIntegrationObjectDataIdToB2BScenarioObjectDataMap = b2bScenariosMap.values().stream()
            .map(IntegrationObject::getCpiIntegrationObjectData)
            .filter(Objects::nonNull)
            .filter(cpiIntegrationObjectData -> cpiIntegrationObjectData.getB2BScenarioObjectData() != null)
            .collect(
                Collectors.toMap(
                    AbstractEntity::getId,
                    CpiIntegrationObjectData::getB2BScenarioObjectData
                )
            );

        int migratedOperationMappingsCounter = 0;
        List<B2BMigrationOverviewItem> b2bMigrationOverviewItems = new ArrayList<>();

        // Only items whose mapping resolves, whose mapping agent is a configured PI agent and
        // whose tags match become rows and raise the migrated count.
        for (B2BMigrationItem b2BMigrationItem : b2BMigrationItems) {
            TrackedObject operationMapping = groupIdToOperationMapping.get(b2BMigrationItem.getOperationMappingGroupId());
            if (operationMapping == null) {
                continue;
            }
            Agent piAgent = piAgentIdToAgent.get(operationMapping.getAgentId());
            if (piAgent == null) {
                continue;
            }
            B2BMigrationOverviewItem b2bMigrationOverviewItem = new B2BMigrationOverviewItem();
            b2bMigrationOverviewItem.setB2bMigrationItemId(b2BMigrationItem.getId());
            b2bMigrationOverviewItem.setPiAgentSystemId(piAgent.getSystemId());
            b2bMigrationOverviewItem.setOperationMapping(operationMapping.toTrackedObjectShortInfo());
            // Row tags form a set, so a tag that appears on the mapping and again on one of its
            // ICOs is merged according to Tag equality.
            b2bMigrationOverviewItem.getPiTags().addAll(
                operationMappingOrIntegrationObjectGroupIdToTags.getOrDefault(operationMapping.getGroupId(), Collections.emptyList())
            );
            // Must run before matchesTags, because ICO tags count toward the filter. With
            // conjunction on and filter {t1, t2}, a mapping tagged t1 whose ICO is tagged t2
            // passes.
            initPiTestCasesCountAndTagsRelatedToIcos(
                b2bMigrationOverviewItem,
                operationMapping,
                operationMappingIdToIcoTrackedObjectsMap,
                icoGroupIdToAgentTestCasesCountMap,
                operationMappingOrIntegrationObjectGroupIdToTags
            );
            if (!matchesTags(tagsFilter, b2bMigrationOverviewItem.getPiTags(), applyTagsFilterWithConjunction)) {
                continue;
            }

            b2bMigrationOverviewItem.setCpiAgent(idToAgentMap.get(b2BMigrationItem.getCpiAgentId()));
            IntegrationObject cpiIFlow = cpiIflowsMap.get(b2BMigrationItem.getCpiIflowIntegrationObjectId());
            b2bMigrationOverviewItem.setCpiIflow(new CpiObjectShortInfo(cpiIFlow));

            if (b2BMigrationItem.getAgreementGroupId() != null) {
                TrackedObject agreement = groupIdToCpiTrackedObject.get(b2BMigrationItem.getAgreementGroupId());
                if (agreement != null) {
                    b2bMigrationOverviewItem.setAgreement(agreement.toTrackedObjectShortInfo());
                }
            }

            if (b2BMigrationItem.getB2bScenarioIntegrationObjectId() != null) {
                IntegrationObject b2bScenarioIntegrationObject = b2bScenariosMap.get(b2BMigrationItem.getB2bScenarioIntegrationObjectId());
                // Writes the count onto the loaded scenario object itself before wrapping it, so
                // the short info built from it carries the count.
                b2bScenarioIntegrationObject.setAgentTestCasesCount(b2bScenarioIntegrationObjectIdToAgentTestCasesCountMap.getOrDefault(b2bScenarioIntegrationObject.getId(), 0));
                b2bMigrationOverviewItem.setB2bScenario(new CpiObjectShortInfo(b2bScenarioIntegrationObject));
                // No direction is set when the scenario's data has no B2B scenario entry in the
                // map.
                B2BScenarioObjectData b2BScenarioObjectData = cpiIntegrationObjectDataIdToB2BScenarioObjectDataMap.get(b2bScenarioIntegrationObject.getCpiIntegrationObjectData().getId());
                if (b2BScenarioObjectData != null) {
                    b2bMigrationOverviewItem.setDirection(b2BScenarioObjectData.getDirection());
                }
            }

            b2bMigrationOverviewItem.setIflowProcessDirectUrl(b2BMigrationItem.getIflowProcessDirectUrl());
            b2bMigrationOverviewItem.setCreateGenericMapping(b2BMigrationItem.isCreateGenericMapping());
            b2bMigrationOverviewItem.setUseGenericMapping(b2BMigrationItem.isUseGenericMapping());

            b2bMigrationOverviewItem.setMigratedBy(b2BMigrationItem.getMigratedBy());
            b2bMigrationOverviewItem.setMigratedAt(b2BMigrationItem.getMigratedAt());

            // Company-or-subsidiary and partner profile are filled only for items that do not
            // create the generic mapping, and only when the referenced group resolves.
            if (!b2BMigrationItem.isCreateGenericMapping()) {
                B2BMigrationRequestData b2bMigrationRequestData = b2BMigrationItem.getDeserializedAdditionalData().getB2bMigrationRequestData();
                if (b2bMigrationRequestData != null && b2bMigrationRequestData.getCreateAgreementRequest() != null) {
                    CreateAgreementRequest createAgreementRequest = b2bMigrationRequestData.getCreateAgreementRequest();
                    if (createAgreementRequest.getSelectedCompanyOrSubsidiaryGroupId() != null) {
                        TrackedObject companyOrSubsidiaryTrackedObject = groupIdToCpiTrackedObject.get(createAgreementRequest.getSelectedCompanyOrSubsidiaryGroupId());
                        if (companyOrSubsidiaryTrackedObject != null) {
                            b2bMigrationOverviewItem.setCompanyOrSubsidiary(companyOrSubsidiaryTrackedObject.toTrackedObjectShortInfo());
                        }
                    }

                    if (createAgreementRequest.getSelectedPartnerProfileGroupId() != null) {
                        TrackedObject partnerProfileTrackedObject = groupIdToCpiTrackedObject.get(createAgreementRequest.getSelectedPartnerProfileGroupId());
                        if (partnerProfileTrackedObject != null) {
                            b2bMigrationOverviewItem.setPartnerProfile(partnerProfileTrackedObject.toTrackedObjectShortInfo());
                        }
                    }
                }
            }

            // createGenericMapping takes precedence: an item with both flags true is labelled
            // Generic-Master.
            if (b2BMigrationItem.isCreateGenericMapping()) {
                b2bMigrationOverviewItem.setPurpose("Generic-Master");
            } else if (b2BMigrationItem.isUseGenericMapping()) {
                b2bMigrationOverviewItem.setPurpose("Generic-Partner");
            } else {
                b2bMigrationOverviewItem.setPurpose("Specific-Partner");
            }

            b2bMigrationOverviewItems.add(b2bMigrationOverviewItem);
            migratedOperationMappingsCounter++;
        }

        B2BMigrationOverviewResponse b2BMigrationOverviewResponse = new B2BMigrationOverviewResponse();
        b2BMigrationOverviewResponse.setB2bMigrationOverviewItems(b2bMigrationOverviewItems);
        // The migrated count is set here; the helper below adds rows to the same list and sets
        // only the not-migrated count.
        b2BMigrationOverviewResponse.setMigratedOperationMappingsCount(migratedOperationMappingsCounter);

        // Receives the mapping group ids of every B2B item, including items skipped above. A
        // mapping referenced by any item is therefore never listed as not migrated.
        addB2BMigrationOverviewItemsForNotMigratedOperationMappings(
            b2BMigrationOverviewResponse,
            tagsFilter,
            migrationConfigurationResponse,
            piAgentIdToAgent,
            operationMappingGroupIds,
            organizationId,
            applyTagsFilterWithConjunction
        );

        return b2BMigrationOverviewResponse;
    }

    /**
     * Works one configured PI agent at a time. For each agent it loads the alive actual operation
     * mappings, applies the SWC name filter, resolves ICO links, test counts and tags in batches,
     * and appends a row for each unreferenced mapping that matches the tag filter.
     */
    private void addB2BMigrationOverviewItemsForNotMigratedOperationMappings(
        B2BMigrationOverviewResponse b2BMigrationOverviewResponse,
        List<Tag> tagsFilter,
        MigrationConfigurationResponse migrationConfigurationResponse,
        Map<String, Agent> piAgentIdToAgent,
        Set<String> operationMappingGroupIds,
        String organizationId,
        boolean applyTagsFilterWithConjunction
    ) {
        int notMigratedOperationMappingsCounter = 0;
        for (Map.Entry<String, List<String>> entry : migrationConfigurationResponse.getPiAgentIdToSwcNames().entrySet()) {
            String piAgentId = entry.getKey();
            Agent piAgent = piAgentIdToAgent.get(piAgentId);

            // Agent ids in the SWC map that are not among the configured PI agents are skipped.
            if (piAgent == null) {
                continue;
            }
            List<String> swcNames = entry.getValue();
            // An empty or null SWC list keeps every mapping of the agent; a list such as [A] keeps
            // only mappings whose SWC name is A.
            List<TrackedObject> operationMappingsForPiAgent = getOperationMappingsForPiAgent(piAgentId, organizationId).stream()
                .filter(operationMapping -> CollectionUtils.isEmpty(swcNames) || swcNames.contains(operationMapping.getSwcName()))
                .toList();
            List<String> operationMappingIds = Utils.getValuesList(operationMappingsForPiAgent, AbstractEntity::getId);
            Map<String, List<TrackedObjectShortInfo>> operationMappingIdToIcoTrackedObjectsMap = getOperationMappingIdToLinkedICOs(operationMappingIds);
            List<String> icoGroupIdsLinkedWithOperationMappings = getIcoGroupIdsLinkedWithOperationMappings(operationMappingIdToIcoTrackedObjectsMap);
            Map<String, Integer> icoGroupIdToAgentTestCasesCountMap = getIcoGroupIdToAgentTestCasesCount(icoGroupIdsLinkedWithOperationMappings, organizationId);

            // Tag lookup covers this agent's mapping groups plus the groups of their linked ICOs.
            List<String> operationMappingAndIntegrationObjectGroupIds = new ArrayList<>(Utils.getValuesList(operationMappingsForPiAgent, TrackedObject::getGroupId));
            operationMappingAndIntegrationObjectGroupIds.addAll(icoGroupIdsLinkedWithOperationMappings);
            Map<String, List<Tag>> operationMappingOrIntegrationObjectGroupIdToTags = getOperationMappingOrIntegrationObjectGroupIdToTags(operationMappingAndIntegrationObjectGroupIds, organizationId);

            for (TrackedObject operationMapping : operationMappingsForPiAgent) {
                // Skips mappings already covered by a B2B migration item.
                if (operationMappingGroupIds.contains(operationMapping.getGroupId())) {
                    continue;
                }
                B2BMigrationOverviewItem b2bMigrationOverviewItem = new B2BMigrationOverviewItem();
                b2bMigrationOverviewItem.setPiAgentSystemId(piAgent.getSystemId());
                b2bMigrationOverviewItem.setOperationMapping(operationMapping.toTrackedObjectShortInfo());
                b2bMigrationOverviewItem.getPiTags().addAll(
                    operationMappingOrIntegrationObjectGroupIdToTags.getOrDefault(operationMapping.getGroupId(), Collections.emptyList())
                );
                initPiTestCasesCountAndTagsRelatedToIcos(
                    b2bMigrationOverviewItem,
                    operationMapping,
                    operationMappingIdToIcoTrackedObjectsMap,
                    icoGroupIdToAgentTestCasesCountMap,
                    operationMappingOrIntegrationObjectGroupIdToTags
                );
                if (!matchesTags(tagsFilter, b2bMigrationOverviewItem.getPiTags(), applyTagsFilterWithConjunction)) {
                    continue;
                }
                b2BMigrationOverviewResponse.getB2bMigrationOverviewItems().add(b2bMigrationOverviewItem);
                notMigratedOperationMappingsCounter++;
            }
        }
        // The counter spans all agents and is written once, after every agent has been processed.
        b2BMigrationOverviewResponse.setNotMigratedOperationMappingsCount(notMigratedOperationMappingsCounter);
    }

    /**
     * Runs one non-deleted ICO and receiver determination search per configured PI agent and
     * concatenates the results in agent order. Bridge children are then dropped, so they never
     * appear in the overview or in its link matching.
     */
    private List<IntegrationObject> getPiIntegrationObjects(MigrationConfigurationResponse migrationConfigurationResponse, String organizationId) {
        List<IntegrationObject> piIntegrationObjects = new ArrayList<>();
        for (Agent piAgent : migrationConfigurationResponse.getPiAgents()) {
            IntegrationObjectFilter integrationObjectFilter = new IntegrationObjectFilter(organizationId, piAgent.getId());
            integrationObjectFilter.setCountOfObjectsOnPage(0);
            integrationObjectFilter.setCountOfSkippedObjects(0);
            integrationObjectFilter.setDeleted(false);
            integrationObjectFilter.setObjectTypes(Arrays.asList(IntegrationObjectType.ICO, IntegrationObjectType.RECEIVER_DETERMINATION));
            piIntegrationObjects.addAll(
                integrationObjectSearchService.getIntegrationObjectsByFilter(integrationObjectFilter).getIntegrationObjects()
            );
        }
        return piIntegrationObjects
            .stream()
            .filter(piIntegrationObject -> !piIntegrationObject.checkIfProObjectIsBridgeChild())
            .collect(Collectors.toList());
    }

    /**
     * Every PI object gets an entry, with an empty list when untagged. Tag ids come from the group
     * links and are resolved by one tag search; a linked tag id that the search does not return
     * adds a null element.
     */
    private Map<String, List<Tag>> getPiIntegrationObjectIdToTagsMap(List<IntegrationObject> piIntegrationObjects, String organizationId) {
        Map<String, List<Tag>> piIntegrationObjectIdToTags = new HashMap<>();
        List<String> groupIds = Utils.getValuesList(piIntegrationObjects, IntegrationObject::getTrackedObjectGroupId);
        List<TagToTrackedObjectGroupLink> links = tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(groupIds);
        Map<String, List<String>> groupIdToTagIds = Utils.buildMultiValueMapFromListPreservingDuplicates(
            links,
            TagToTrackedObjectGroupLink::getTrackedObjectGroupId,
            TagToTrackedObjectGroupLink::getTagId
        );
        Map<String, Tag> tagMap = getTagIdToTagMap(links, organizationId);
        for (IntegrationObject piIntegrationObject : piIntegrationObjects) {
            List<String> tagIdsRelatedToTrackedObject = groupIdToTagIds.getOrDefault(
                piIntegrationObject.getTrackedObjectGroupId(),
                Collections.emptyList()
            );
            List<Tag> tags = new ArrayList<>();
            for (String tagId : tagIdsRelatedToTrackedObject) {
                tags.add(tagMap.get(tagId));
            }
            piIntegrationObjectIdToTags.put(piIntegrationObject.getId(), tags);
        }
        return piIntegrationObjectIdToTags;
    }

    /**
     * Same resolution as for PI objects, but keyed by group id; every requested group id gets an
     * entry, empty when it has no tags.
     */
    private Map<String, List<Tag>> getOperationMappingOrIntegrationObjectGroupIdToTags(List<String> groupIds, String organizationId) {
        Map<String, List<Tag>> groupIdToTags = new HashMap<>();
        List<TagToTrackedObjectGroupLink> links = tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(groupIds);
        Map<String, List<String>> groupIdToTagIds = Utils.buildMultiValueMapFromListPreservingDuplicates(
            links,
            TagToTrackedObjectGroupLink::getTrackedObjectGroupId,
            TagToTrackedObjectGroupLink::getTagId
        );
        Map<String, Tag> tagMap = getTagIdToTagMap(links, organizationId);
        for (String groupId : groupIds) {
            List<Tag> tags = new ArrayList<>();
            for (String tagId : groupIdToTagIds.getOrDefault(groupId, Collections.emptyList())) {
                tags.add(tagMap.get(tagId));
            }
            groupIdToTags.put(groupId, tags);
        }
        return groupIdToTags;
    }

    /**
     * Resolves all tag ids from the links in a single search and keys the result by tag id.
     */
    private Map<String, Tag> getTagIdToTagMap(List<TagToTrackedObjectGroupLink> links, String organizationId) {
        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
        tagSearchCriteria.setTagIds(
            Utils.getValuesList(
                links,
                TagToTrackedObjectGroupLink::getTagId
            )
        );

        List<Tag> allTags = tagDao.searchByCriteria(tagSearchCriteria);
        return Utils.buildIdToObjectMap(
            allTags,
            AbstractEntity::getId
        );
    }


    /**
     * Per agent, runs an IFLOW search and then a CHAIN search with the same criteria object, so
     * results are ordered agent by agent with iflows before chains. An empty agent list returns an
     * empty list.
     */
    private List<IntegrationObject> getCpiIFlows(String organizationId, List<Agent> agents) {
        List<IntegrationObject> cpiIntegrationObjects = new ArrayList<>();
        for (Agent agent : agents) {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setAgentId(agent.getId());
            integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setDeleted(false);
            cpiIntegrationObjects.addAll(integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria));

            integrationObjectSearchCriteria.setAgentId(agent.getId());
            integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.CHAIN);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setDeleted(false);
            cpiIntegrationObjects.addAll(integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria));
        }
        return cpiIntegrationObjects;
    }

    /**
     * Untagged objects are rejected whenever a filter is active, even in any-match mode. Otherwise
     * the object's tag ids are tested against the requested ids.
     */
    private boolean filterPiIntegrationObjectByTags(
        IntegrationObject piIntegrationObject,
        Map<String, List<Tag>> piIntegrationObjectIdToTags,
        List<String> tagIdsFilter,
        boolean applyTagsFilterWithConjunction
    ) {
        List<Tag> piIntegrationObjectTags = piIntegrationObjectIdToTags.get(piIntegrationObject.getId());
        if (CollectionUtils.isEmpty(piIntegrationObjectTags)) {
            return false;
        }
        List<String> piIntegrationObjectTagIds = Utils.getValuesList(
            piIntegrationObjectTags,
            AbstractEntity::getId
        );
        return applyTagsFilterWithConjunction ?
            CollectionUtils.containsAll(piIntegrationObjectTagIds, tagIdsFilter) :
            CollectionUtils.containsAny(piIntegrationObjectTagIds, tagIdsFilter);
    }

    private Map<String, Agent> getIdToCpiAgentMap(Set<String> cpiAgentIds, String organizationId) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(new ArrayList<>(cpiAgentIds));

        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);

        agents.forEach(Agent::replacePasswordByStub);

        return Utils.buildIdToObjectMap(agents, AbstractEntity::getId);
    }

    /**
     * Flattens the ICOs of all mappings into group ids; an ICO linked to several mappings
     * contributes its group id once per link.
     */
    private List<String> getIcoGroupIdsLinkedWithOperationMappings(Map<String, List<TrackedObjectShortInfo>> operationMappingIdToIcoTrackedObjectsMap) {
        return operationMappingIdToIcoTrackedObjectsMap.values().stream()
            .flatMap(Collection::stream)
            .map(TrackedObjectShortInfo::getGroupId)
            .toList();
    }

    /**
     * Resolves the latest version per group id and keys the result by group id.
     */
    private Map<String, TrackedObject> getGroupIdToOperationMappingMap(Set<String> operationMappingGroupIds, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(operationMappingGroupIds));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> operationMappingTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        return Utils.buildIdToObjectMap(operationMappingTrackedObjects, TrackedObject::getGroupId);
    }

    /**
     * Same lookup as the operation-mapping variant; used for agreement, company-or-subsidiary and
     * partner profile groups.
     */
    private Map<String, TrackedObject> getGroupIdToTrackedObjectMap(Set<String> groupIds, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(groupIds));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> operationMappingTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        return Utils.buildIdToObjectMap(operationMappingTrackedObjects, TrackedObject::getGroupId);
    }

    /**
     * Returns the agent's operation mappings in their alive actual version only.
     */
    private List<TrackedObject> getOperationMappingsForPiAgent(String piAgentId, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(piAgentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.OPERATION_MAPPING));
        trackedObjectSearchCriteria.useAliveActualVersion();
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
    }

    /**
     * No deleted flag is set on these criteria, unlike the link method's search; the result is
     * keyed by integration object id.
     */
    private Map<String, IntegrationObject> getIntegrationObjectIdToIntegrationObjectMap(Set<String> integrationObjectIds, String organizationId) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria);
        return Utils.buildIdToObjectMap(integrationObjects, AbstractEntity::getId);
    }

    /**
     * Returns operation mapping id to its ICO parents; mappings with no linked ICO may be absent,
     * and callers default them to an empty list.
     */
    private Map<String, List<TrackedObjectShortInfo>> getOperationMappingIdToLinkedICOs(List<String> operationMappingIds) {
        return trackedObjectSearchService.getChildIdToParentsMap(
            operationMappingIds,
            Collections.singletonList(TrackedObjectType.ICO),
            true
        );
    }

    /**
     * Finds the integration objects for the given ICO groups, counts their test cases in one query
     * and folds the counts back to group ids. An object with no count gets 0, and if two objects
     * share a group, the one visited last sets the value.
     */
    private Map<String, Integer> getIcoGroupIdToAgentTestCasesCount(List<String> icoGroupIdsLinkedWithOperationMappings, String organizationId) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setTrackedObjectGroupIds(icoGroupIdsLinkedWithOperationMappings);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria);
        Map<String, Integer> piIntegrationObjectIdToAgentTestCasesCountMap =
            Counter.toMap(
                integrationObjectDao.selectAgentTestCasesCountOfIntegrationObjects(
                    Utils.getValuesList(
                        integrationObjects,
                        AbstractEntity::getId
                    )
                )
            );
        Map<String, Integer> groupIdToToAgentTestCasesCountMap = new HashMap<>();
        for (IntegrationObject integrationObject : integrationObjects) {
            Integer agentTestCasesCount = piIntegrationObjectIdToAgentTestCasesCountMap.getOrDefault(integrationObject.getId(), 0);
            groupIdToToAgentTestCasesCountMap.put(integrationObject.getTrackedObjectGroupId(), agentTestCasesCount);
        }
        return groupIdToToAgentTestCasesCountMap;
    }

    /**
     * Sums the test counts of all ICOs linked to the mapping and adds their tags to the row; ICOs
     * with counts 3, none and 2 give a total of 5. A mapping without ICOs ends with a count of 0.
     */
    private void initPiTestCasesCountAndTagsRelatedToIcos(
        B2BMigrationOverviewItem b2bMigrationOverviewItem,
        TrackedObject operationMapping,
        Map<String, List<TrackedObjectShortInfo>> operationMappingIdToIcoTrackedObjectsMap,
        Map<String, Integer> icoGroupIdToAgentTestCasesCountMap,
        Map<String, List<Tag>> operationMappingOrIntegrationObjectGroupIdToTags
    ) {
        List<TrackedObjectShortInfo> icoTrackedObjects = operationMappingIdToIcoTrackedObjectsMap.getOrDefault(operationMapping.getId(), Collections.emptyList());
        int totalCountOfPiTestCases = 0;
        for (TrackedObjectShortInfo icoTrackedObject : icoTrackedObjects) {
            Integer agentTestCasesCount = icoGroupIdToAgentTestCasesCountMap.getOrDefault(icoTrackedObject.getGroupId(), 0);
            totalCountOfPiTestCases += agentTestCasesCount;
            b2bMigrationOverviewItem.getPiTags().addAll(
                operationMappingOrIntegrationObjectGroupIdToTags.getOrDefault(icoTrackedObject.getGroupId(), Collections.emptyList())
            );
        }
        b2bMigrationOverviewItem.setPiTestCasesCount(totalCountOfPiTestCases);
    }

    /**
     * An empty or null filter accepts every row; otherwise the row needs all filter tags under
     * conjunction, or at least one without it.
     */
    private boolean matchesTags(List<Tag> tagsFilter, Set<Tag> itemTags, boolean applyTagsFilterWithConjunction) {
        if (CollectionUtils.isEmpty(tagsFilter)) {
            return true;
        }
        return applyTagsFilterWithConjunction ?
            CollectionUtils.containsAll(itemTags, tagsFilter) :
            CollectionUtils.containsAny(itemTags, tagsFilter);
    }

    /**
     * A LinkedHashMap keeps iflows in first-request order. Repeated pairs stay in the list, but a
     * repeated id is counted only once, because the second remove call finds nothing.
     */
    private Map<String, List<String>> buildCpiIFlowIdToPiIntegrationObjectIdsMap(List<DeleteLinkBetweenPiAndCpiObjectsRequest> requests) {
        Map<String, List<String>> cpiIFlowIdToPiIntegrationObjectIds = new LinkedHashMap<>();
        for (DeleteLinkBetweenPiAndCpiObjectsRequest request : requests) {
            cpiIFlowIdToPiIntegrationObjectIds.computeIfAbsent(request.getCpiIFlowId(), cpiIFlowId -> new ArrayList<>())
                .add(request.getPiIntegrationObjectId());
        }
        return cpiIFlowIdToPiIntegrationObjectIds;
    }

    /**
     * Removes the requested ids from the iflow's source set and counts only those actually
     * present. The data is reserialized and updated even when nothing was removed.
     */
    private int removeSourcePiIntegrationObjectLinks(IntegrationObject cpiIntegrationObject, List<String> piIntegrationObjectIds) {
        boolean batchMode = false;

        CpiIntegrationObjectData cpiIntegrationObjectData = cpiIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
        Set<String> sourcePiIntegrationObjectIds = cpiIntegrationObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds();

        int removedLinksCount = 0;
        for (String piIntegrationObjectId : piIntegrationObjectIds) {
            if (sourcePiIntegrationObjectIds.remove(piIntegrationObjectId)) {
                removedLinksCount++;
            }
        }

        cpiIntegrationObjectData.serializeAdditionalData();
        cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, batchMode);

        return removedLinksCount;
    }

}
