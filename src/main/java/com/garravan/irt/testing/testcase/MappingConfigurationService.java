/*
 * Builds a MappingConfiguration that pairs each agent integration object with the test integration
 * objects it corresponds to on other test systems, optionally through landscapes. The two
 * transactional entry points gather RunOnCriteria from the organization's licensed systems, and
 * for test cases also from landscapes. They resolve the agent integration objects and hand off to
 * the core buildMappingConfiguration loop, which crosses every agent object with every
 * platform-compatible criterion. Two other paths skip that loop: one rebuilds a single pair from a
 * previous TestRun, and one deserializes a stored configuration from an external configuration
 * store entry. The collaborators are injected; no mutable state is kept between calls.
 */
package com.garravan.irt.testing.testcase;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.ScenarioMappingSearchService;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.testing.api.testcase.run.dto.RunOnCriteria;
import com.garravan.irt.testing.integrationobject.IntegrationObjectService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring service whose final collaborators are injected through the Lombok-generated
 * constructor.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MappingConfigurationService {

    private final ScenarioMappingSearchService scenarioMappingSearchService;
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final IntegrationObjectService integrationObjectService;
    private final LandscapeDao landscapeDao;
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TestCaseDao testCaseDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final AgentSearchService agentSearchService;
    private final LandscapeSearchService landscapeSearchService;

    /**
     * Collects three kinds of criteria before delegating. There is one plain criterion per
     * licensed system, one per virtual landscape item carrying its landscape and item ids, and one
     * per binary landscape targeting the agent system of that landscape's second item. Binary
     * criteria carry no target landscape item id, which the core loop tolerates only for binary
     * landscapes.
     */
    @Transactional
    public MappingConfiguration buildMappingConfigurationByTestCasesIds(List<String> testCaseIds, String organizationId) {
        log.debug("#buildMappingConfigurationByTestCasesIds(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        // The same non-batch flag is passed to every lookup made on behalf of this call.
        boolean batchMode = false;
        List<String> licensedSystemIds = agentSearchService.getPersistedLicensedSystemIds(organizationId, true, batchMode);
        List<RunOnCriteria> runOnCriteriaList = licensedSystemIds
            .stream()
            .map(licensedSystemId -> RunOnCriteria.builder().testSystemId(licensedSystemId).build())
            .collect(Collectors.toList());
        // Each virtual landscape item becomes a criterion whose test system is the item's agent
        // system, so the core loop can resolve the target item by id.
        runOnCriteriaList.addAll(
            landscapeSearchService.getVirtualLandscapeItems(organizationId, licensedSystemIds).stream().map(
                landscapeItem -> RunOnCriteria.builder().testSystemId(landscapeItem.getAgentSystemId())
                    .landscapeId(landscapeItem.getLandscapeId()).targetLandscapeItemId(landscapeItem.getId()).build()
            ).collect(Collectors.toList()));
        // for binary landscapes the second item is the target one
        runOnCriteriaList.addAll(
            landscapeSearchService.getBinaryLandscapesWhichContainTargetItemLinkedWithAgentWithCurrentSystemIds(organizationId, licensedSystemIds, batchMode).stream().map(
                landscape -> RunOnCriteria.builder().testSystemId(landscape.getLandscapeItems().get(1).getAgentSystemId())
                    .landscapeId(landscape.getId()).build()
            ).collect(Collectors.toList()));
        // The test case ids are resolved to agent integration objects by the overload below, which
        // then reaches the core builder.
        return buildMappingConfiguration(testCaseIds, runOnCriteriaList, organizationId, batchMode);
    }

    /**
     * Unlike the test-case entry point, only plain per-system criteria are built here, so the
     * landscape branch of the core loop is never taken for this call. The single id is wrapped in
     * a set for the shared resolver.
     */
    @Transactional
    public MappingConfiguration buildMappingConfigurationByAgentIntegrationObjectId(String agentIntegrationObjectId, String organizationId) {
        log.debug("#buildMappingConfigurationByAgentIntegrationObjectId(String agentIntegrationObjectId, String organizationId): {}, {}", agentIntegrationObjectId, organizationId);
        boolean batchMode = false;
        List<String> licensedSystemIds = agentSearchService.getPersistedLicensedSystemIds(organizationId, true, batchMode);
        List<RunOnCriteria> runOnCriteriaList = licensedSystemIds
            .stream()
            .map(licensedSystemId -> RunOnCriteria.builder().testSystemId(licensedSystemId).build())
            .collect(Collectors.toList());
        return buildMappingConfigurationForIntegrationObjects(
            new HashSet<>(Collections.singletonList(agentIntegrationObjectId)),
            organizationId,
            runOnCriteriaList,
            batchMode
        );
    }

    /**
     * Looks up the test cases and collects their agent object ids into a set. If several test
     * cases share one agent object, it is built once. Unknown test case ids simply contribute
     * nothing.
     */
    public MappingConfiguration buildMappingConfiguration(
        List<String> testCaseIds,
        List<RunOnCriteria> runOnCriteriaList,
        String organizationId,
        boolean batchMode
    ) {
        log.debug("#buildMappingConfiguration(List<String> testCaseIds, List<RunOnCriteria> runOnCriteriaList, String organizationId): {}, {}, {}", testCaseIds, runOnCriteriaList, organizationId);
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria);
        Set<String> integrationObjectIds = Utils.getValuesSet(testCases, TestCase::getAgentObjectId);
        return buildMappingConfigurationForIntegrationObjects(
            integrationObjectIds,
            organizationId,
            runOnCriteriaList,
            batchMode
        );
    }

    /**
     * Recreates a configuration without any search. It contains one agent object holding exactly
     * one test object, both taken from the previous run's deserialized ids and stored titles.
     * Landscape fields stay unset.
     */
    public MappingConfiguration buildMappingConfigurationForRerunTestCase(TestRun lastTestRun) {
        TestRun.AdditionalData lastTestRunDeserializedAdditionalData = lastTestRun.getDeserializedAdditionalData();
        MappingConfiguration mappingConfiguration = new MappingConfiguration();
        MappingConfiguration.IntegrationObjectShortInfo agentIntegrationObjectShortInfo = new MappingConfiguration.IntegrationObjectShortInfo();
        agentIntegrationObjectShortInfo.setId(lastTestRunDeserializedAdditionalData.getAgentObjectId());
        agentIntegrationObjectShortInfo.setTitle(lastTestRun.getAgentObjectTitle());
        // The agent id is looked up by system id within the run's organization, once for the agent
        // side and once for the test side.
        agentIntegrationObjectShortInfo.setAgentId(agentDao.getBySystemIdAndOrganizationId(lastTestRun.getAgentSystemId(), lastTestRun.getOrganizationId()).getId());
        agentIntegrationObjectShortInfo.setAgentSystemId(lastTestRun.getAgentSystemId());
        MappingConfiguration.IntegrationObjectShortInfo testIntegrationObjectShortInfo = new MappingConfiguration.IntegrationObjectShortInfo();
        testIntegrationObjectShortInfo.setId(lastTestRunDeserializedAdditionalData.getTestObjectId());
        testIntegrationObjectShortInfo.setTitle(lastTestRun.getTestObjectTitle());
        testIntegrationObjectShortInfo.setAgentId(agentDao.getBySystemIdAndOrganizationId(lastTestRun.getTestSystemId(), lastTestRun.getOrganizationId()).getId());
        testIntegrationObjectShortInfo.setAgentSystemId(lastTestRun.getTestSystemId());
        agentIntegrationObjectShortInfo.setTestIntegrationObjects(new ArrayList<>());
        agentIntegrationObjectShortInfo.getTestIntegrationObjects().add(testIntegrationObjectShortInfo);
        mappingConfiguration.setAgentIntegrationObjects(Collections.singletonList(agentIntegrationObjectShortInfo));
        return mappingConfiguration;
    }

    /**
     * Core builder. For each agent object, every filtered criterion is tried; criteria that cannot
     * be resolved to exactly one test object are skipped rather than failing. Any exception,
     * including the landscape consistency check below, surfaces as an ApplicationException.
     */
    public MappingConfiguration buildMappingConfiguration(
        List<IntegrationObject> agentIntegrationObjects,
        String organizationId,
        List<RunOnCriteria> runOnCriteriaList,
        boolean batchMode
    ) {
        log.debug("#buildMappingConfiguration(List<IntegrationObject> agentIntegrationObjects, String organizationId, List<RunOnCriteria> runOnCriteriaList, boolean batchMode): {}, {}, {}, {}", agentIntegrationObjects, organizationId, runOnCriteriaList, batchMode);
        try {
            // Null or empty input yields a configuration with an empty list, before any database
            // access.
            if (CollectionUtils.isEmpty(agentIntegrationObjects)) {
                MappingConfiguration mappingConfiguration = new MappingConfiguration();
                mappingConfiguration.setAgentIntegrationObjects(new ArrayList<>());
                return mappingConfiguration;
            }
            // Tracked objects for all API proxies are loaded once, so the API Management branch of
            // getTargetTechnicalName needs no per-criterion query.
            Map<String, TrackedObject> apiProxyTrackedObjectsMap = getApiProxyTrackedObjectsMap(agentIntegrationObjects, organizationId, batchMode);
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            // The platform is taken only from the first agent object's agent. The list is used as
            // given and must be non-empty here, which the check above ensures.
            agentSearchCriteria.setAgentSystemIds(Collections.singletonList(agentIntegrationObjects.get(0).getAgentSystemId()));
            Platform platform = agentDao.searchByCriteria(agentSearchCriteria, batchMode).get(0).getPlatform();
            ScenarioMapping scenarioMapping = scenarioMappingSearchService.getScenarioMapping(organizationId, batchMode);
            agentSearchCriteria = new AgentSearchCriteria(organizationId);
            // Agents of every platform usable for creating and testing objects are loaded, keyed
            // by system id, for both agent-side and test-side lookups.
            agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
            List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
            Map<String, Agent> systemIdToAgentMap = Utils.buildIdToObjectMap(agents, Agent::getSystemId);
            // Only criteria whose test system runs on the same platform as the first agent object
            // survive.
            List<RunOnCriteria> filteredRunOnCriteriaList = filterByAgentPlatform(runOnCriteriaList, systemIdToAgentMap, platform);
            // Only non-blank, distinct landscape ids referenced by the surviving criteria are
            // queried. Plain criteria have no landscape id and add nothing.
            Map<String, Landscape> landscapesMap = landscapeDao.searchByCriteria(LandscapeSearchCriteria.builder(organizationId)
                    .landscapeIds(filteredRunOnCriteriaList.stream().map(RunOnCriteria::getLandscapeId).distinct().filter(StringUtils::isNotBlank).collect(Collectors.toList()))
                    .build(),
                batchMode
            ).stream().collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
            // Collectors.toMap throws IllegalStateException if two loaded landscapes contain items
            // with the same id.
            Map<String, LandscapeItem> targetLandscapeItemsMap = landscapesMap.values().stream()
                .flatMap(landscape -> landscape.getLandscapeItems().stream())
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

            List<MappingConfiguration.IntegrationObjectShortInfo> agentIntegrationObjectsShortInfo = new ArrayList<>();
            for (IntegrationObject agentIntegrationObject : agentIntegrationObjects) {
                Agent agentSystem = systemIdToAgentMap.get(agentIntegrationObject.getAgentSystemId());
                // Tracks, per test agent id, which titles were already added for this agent
                // object, so two criteria that resolve to the same-titled object on the same agent
                // produce one entry.
                Map<String, Set<String>> agentIdToTestObjectTitlesMap = new HashMap<>();
                List<MappingConfiguration.IntegrationObjectShortInfo> testIntegrationObjects = new ArrayList<>();
                for (RunOnCriteria runOnCriteria : filteredRunOnCriteriaList) {
                    Agent testSystem = systemIdToAgentMap.get(runOnCriteria.getTestSystemId());
                    IntegrationObject testIntegrationObject = null;
                    Landscape landscape = null;
                    LandscapeItem targetLandscapeItem = null;
                    if (testSystem != null) {
                        // Landscape path: only CPI and API Management test systems with a
                        // landscape id compute a transported technical name.
                        if (Arrays.asList(Platform.CPI, Platform.API_MANAGEMENT).contains(testSystem.getPlatform()) && StringUtils.isNotBlank(runOnCriteria.getLandscapeId())) {
                            landscape = landscapesMap.get(runOnCriteria.getLandscapeId());
                            targetLandscapeItem = targetLandscapeItemsMap.get(runOnCriteria.getTargetLandscapeItemId());
                            // Skips a criterion whose landscape was not loaded, or a non-binary
                            // one whose target item is unknown. A binary landscape may proceed
                            // with a null target item, since binary criteria carry none.
                            if (landscape == null || (!landscape.isBinary() && targetLandscapeItem == null)) {
                                continue;
                            }
                            // For non-binary landscapes the target item must belong to the
                            // criterion's landscape. A mismatch aborts the whole build.
                            if (!landscape.isBinary() && !targetLandscapeItem.getLandscapeId().equals(landscape.getId())) {
                                throw new IllegalArgumentException(String.format("Landscape with id %s doesn't have item with id %s", landscape.getId(), targetLandscapeItem.getId()));
                            }
                            CpiIntegrationObjectData cpiIntegrationObjectData = agentIntegrationObject.getCpiIntegrationObjectData();
                            // For CPI this depends on the package's configure-only flag; for API
                            // Management it depends on the preloaded tracked object's versioning.
                            String targetTechnicalName = getTargetTechnicalName(
                                testSystem,
                                cpiIntegrationObjectData,
                                targetLandscapeItem,
                                landscape,
                                apiProxyTrackedObjectsMap
                            );
                            // A missing object on the test system means that landscape target has
                            // no counterpart, so the criterion is dropped.
                            Optional<IntegrationObject> integrationObject = searchIntegrationObjectByTechnicalName(organizationId, testSystem, targetTechnicalName, batchMode);
                            if (integrationObject.isEmpty()) {
                                continue;
                            }
                            testIntegrationObject = integrationObject.get();
                        } else if (Platform.CPI.equals(testSystem.getPlatform()) && StringUtils.isNotBlank(runOnCriteria.getLandscapeItemSystemDescription())) {
                            Optional<IntegrationObject> integrationObject = searchIntegrationObjectByTechnicalName(
                                organizationId,
                                testSystem,
                                CpiTransportConfigurationUtils.createNewTechnicalName(
                                    agentIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class).getTechnicalName(),
                                    TrackedObjectType.CPI_IFLOW,
                                    runOnCriteria.getLandscapeItemSystemDescription()
                                ),
                                batchMode
                            );
                            if (integrationObject.isEmpty()) {
                                continue;
                            }
                            testIntegrationObject = integrationObject.get();
                        } else if (!testSystem.getPlatform().equals(agentSystem.getPlatform())) {
                            log.debug("Agent System type {} is not equal to Test System type {}. So mapping between objects from these systems can't be built", agentSystem.getSystemId(), testSystem.getSystemId());
                            continue;
                        } else if (runOnCriteria.getTestSystemId().equals(agentIntegrationObject.getAgentSystemId())) {
                            if (agentIntegrationObject.getObjectType().equals(IntegrationObjectType.RECEIVER_DETERMINATION)) {
                                continue;
                            }
                            testIntegrationObject = agentIntegrationObject;
                        } else {
                            // Otherwise the counterpart is searched on the test system. PRO agents
                            // use the organization's scenario mapping; all other platforms use the
                            // CPI lookup.
                            List<IntegrationObject> integrationObjects =
                                agentSystem.getPlatform() == Platform.PRO ?
                                    integrationObjectService.getTestObjectsForPro(organizationId, testSystem, agentIntegrationObject, scenarioMapping, batchMode) :
                                    integrationObjectService.getTestObjectsForCpi(organizationId, testSystem, agentIntegrationObject, batchMode);
                            // Zero or several candidates are both treated as no mapping. For
                            // example, two matching objects on one test system give no entry for
                            // that system.
                            if (integrationObjects.size() != 1) {
                                log.debug("Cannot find a unique object by agent id {}", testSystem.getId());
                                continue;
                            }
                            testIntegrationObject = integrationObjects.get(0);
                        }
                        if (agentIdToTestObjectTitlesMap.containsKey(testIntegrationObject.getAgentId()) && agentIdToTestObjectTitlesMap.get(testIntegrationObject.getAgentId()).contains(testIntegrationObject.getEntityTitle())) {
                            continue;
                        }
                        // For plain criteria the landscape id, landscape name, target item id and
                        // description all stay null.
                        MappingConfiguration.IntegrationObjectShortInfo testIntegrationObjectShortInfo = MappingConfiguration.IntegrationObjectShortInfo.builder()
                            .id(testIntegrationObject.getId())
                            .title(testIntegrationObject.getEntityTitle())
                            .agentId(testIntegrationObject.getAgentId())
                            .agentSystemId(testIntegrationObject.getAgentSystemId())
                            .landscapeId(runOnCriteria.getLandscapeId())
                            .landscapeName(landscape != null ? landscape.getName() : null)
                            .targetLandscapeItemId(runOnCriteria.getTargetLandscapeItemId())
                            .targetLandscapeItemSystemDescription(targetLandscapeItem != null ? targetLandscapeItem.getSystemDescription() : null)
                            .build();
                        testIntegrationObjects.add(testIntegrationObjectShortInfo);
                        agentIdToTestObjectTitlesMap.computeIfAbsent(testIntegrationObject.getAgentId(), k -> new HashSet<>()).add(testIntegrationObject.getEntityTitle());
                    }
                }
                // The agent object is listed even when none of its test objects could be resolved;
                // in that case its list is empty.
                MappingConfiguration.IntegrationObjectShortInfo agentIntegrationObjectShortInfo = MappingConfiguration.IntegrationObjectShortInfo.builder()
                    .id(agentIntegrationObject.getId())
                    .title(agentIntegrationObject.getEntityTitle())
                    .agentId(agentIntegrationObject.getAgentId())
                    .agentSystemId(agentIntegrationObject.getAgentSystemId())
                    .testIntegrationObjects(testIntegrationObjects)
                    .build();
                agentIntegrationObjectsShortInfo.add(agentIntegrationObjectShortInfo);
            }
            MappingConfiguration mappingConfiguration = new MappingConfiguration();
            mappingConfiguration.setAgentIntegrationObjects(agentIntegrationObjectsShortInfo);
            return mappingConfiguration;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while rebuilding mapping configuration", ex);
        }
    }

    /**
     * Reads the stored payload bytes as UTF-8 and deserializes them. A missing entry for this id
     * and organization throws ApplicationException. The checked exception comes from the
     * charset-name String constructor.
     */
    public MappingConfiguration getMappingConfigurationById(String id, String organizationId) throws UnsupportedEncodingException {
        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = externalConfigurationStoreEntryDao.getByIdAndOrganizationId(id, organizationId);
        if (externalConfigurationStoreEntry == null) {
            throw new ApplicationException(String.format("Cannot find externalConfigurationStoreEntry by id %s", id));
        }
        return MappingConfiguration.deserializeMappingConfiguration(new String(externalConfigurationStoreEntry.getPayload(), "UTF-8"));
    }

    /**
     * Requests the objects with their object data initialised. The core builder reads that data
     * for landscape-derived names and API proxy tracked object ids. Ids not found in the
     * organization are simply absent from the result.
     */
    private MappingConfiguration buildMappingConfigurationForIntegrationObjects(Set<String> integrationObjectIds, String organizationId, List<RunOnCriteria> runOnCriteriaList, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> agentIntegrationObjectsRelatedToTestCases = integrationObjectSearchService.searchByCriteria(
            integrationObjectSearchCriteria
        );
        return buildMappingConfiguration(
            agentIntegrationObjectsRelatedToTestCases,
            organizationId,
            runOnCriteriaList,
            batchMode
        );
    }

    /**
     * Matches non-deleted objects on the given test agent by exact technical name. When several
     * match, the first returned is used. No match yields an empty Optional instead of an
     * exception.
     */
    private Optional<IntegrationObject> searchIntegrationObjectByTechnicalName(String organizationId, Agent testSystem, String objectName, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(testSystem.getId());
        integrationObjectSearchCriteria.setDeleted(false);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setTechnicalName(objectName);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            log.debug("Cannot find an object by agent id {} and technical name {}", testSystem.getId(), objectName);
            return Optional.empty();
        }
        return Optional.of(integrationObjects.get(0));
    }

    /**
     * Keeps criteria whose test system id belongs to an agent on the given platform. For example,
     * with agents S1 on CPI and S2 on PRO and platform CPI, criteria for S1 stay, while those for
     * S2 or for unknown ids are dropped.
     */
    private List<RunOnCriteria> filterByAgentPlatform(List<RunOnCriteria> runOnCriteriaList, Map<String, Agent> systemIdToAgentMap, Platform platform) {
        Set<String> availableSystemIds = systemIdToAgentMap.values()
            .stream()
            .filter(agent -> agent.getPlatform().equals(platform))
            .map(Agent::getSystemId)
            .collect(Collectors.toSet());
        return runOnCriteriaList.stream()
            .filter(runOnCriteria -> availableSystemIds.contains(runOnCriteria.getTestSystemId()))
            .collect(Collectors.toList());
    }

    /**
     * Collects tracked object ids from API proxy agent objects only, read from their CPI object
     * data's additional data.
     */
    private Map<String, TrackedObject> getApiProxyTrackedObjectsMap(List<IntegrationObject> agentIntegrationObjects, String organizationId, boolean batchMode) {
        List<String> apiProxyTrackedObjectIds = agentIntegrationObjects.stream()
            .filter(integrationObject -> integrationObject.getObjectType() == IntegrationObjectType.API_PROXY)
            .map(integrationObject -> integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId())
            .toList();

        // Without any API proxies, an empty map is returned and no query is made.
        if (CollectionUtils.isEmpty(apiProxyTrackedObjectIds)) {
            return Collections.emptyMap();
        }
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(apiProxyTrackedObjectIds);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        return Utils.buildIdToObjectMap(trackedObjects, AbstractEntity::getId);
    }

    /**
     * Computes the technical name the agent object should have once transported to the target
     * landscape item, per test system platform.
     */
    private String getTargetTechnicalName(Agent testSystem,
                                          CpiIntegrationObjectData cpiIntegrationObjectData,
                                          LandscapeItem targetLandscapeItem,
                                          Landscape landscape,
                                          Map<String, TrackedObject> apiProxyTrackedObjectsMap) {
        return switch (testSystem.getPlatform()) {
            case CPI -> {
                // The configure-only flag is looked up in the landscape's organization, using the
                // agent object's technical name.
                boolean isConfigureOnlyContent = isCpiPackageConfigureOnlyContent(cpiIntegrationObjectData.getTechnicalName(), landscape.getOrganizationId());
                yield CpiTransportConfigurationUtils.createNewTechnicalName(
                    cpiIntegrationObjectData.getTechnicalName(),
                    targetLandscapeItem,
                    TrackedObjectType.CPI_IFLOW,
                    isConfigureOnlyContent,
                    landscape
                );
            }
            case API_MANAGEMENT -> {
                // The tracked object comes from the map preloaded in the core builder. Its
                // versioned flag and version feed the resulting API Management object id.
                TrackedObject trackedObject = apiProxyTrackedObjectsMap.get(cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId());
                yield ApiManagementTransportUtils.createNewApiManagementObjectId(
                    cpiIntegrationObjectData.getTechnicalName(),
                    targetLandscapeItem,
                    TrackedObjectType.API_PROXY,
                    landscape,
                    trackedObject.getDeserializedAdditionalData().isVersioned(),
                    trackedObject.getVersion()
                );
            }
            // The core builder only calls this for CPI and API Management test systems; any other
            // platform is rejected here.
            default -> throw new IllegalArgumentException("Unsupported platform " + testSystem.getPlatform());
        };
    }

    /**
     * True when any latest, non-deleted CPI_IFLOW tracked object with this name is marked
     * configure-only; false when none match. It has package visibility and runs the search without
     * the batch flag.
     */
    boolean isCpiPackageConfigureOnlyContent(String packageTechnicalName, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectNames(List.of(packageTechnicalName));
        trackedObjectSearchCriteria.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        return trackedObjectDao
            .searchByCriteria(trackedObjectSearchCriteria)
            .stream()
            .anyMatch(TrackedObject::isConfigureOnlyContent);
    }

}
