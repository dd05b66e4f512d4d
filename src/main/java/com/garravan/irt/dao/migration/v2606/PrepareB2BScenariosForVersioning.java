/*
 * Runs once per organization and turns its B2B scenario tracked objects into versionable entries.
 * Each scenario that is neither deleted nor superseded is renamed to its agreement's version group
 * plus transaction id. Every other scenario is queued for deletion. Live B2B integration objects
 * follow their scenario through the tracked object group id and take its new name. When one agent
 * ends up with several scenarios under the same external id, one is kept and the others move to
 * the deletion lists. All changes are collected in memory first and written only at the end, after
 * collapsing has settled which list each object belongs to.
 */
package com.garravan.irt.dao.migration.v2606;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.util.TpmUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Prepares B2B scenarios for versioning.
 *
 * <p>The latest B2B scenarios are renamed to a stable
 * {@code <version group external id>|<transactionId>} identity (the version group being taken from
 * the cloud agreement the scenario belongs to) and their integration objects are renamed accordingly.
 * Outdated scenarios are deleted, and scenarios of one agent that end up with the same external id
 * are collapsed into one, soft-deleting the integration objects of the removed ones.
 */
@Slf4j
@Service
public class PrepareB2BScenariosForVersioning extends DataMigration {

    /**
     * Key handed to the DataMigration base class through getPropertyName.
     */
    private static final String PROPERTY_NAME = "b2bScenariosArePreparedForVersioning";

    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    private final TrackedObjectDeletionService trackedObjectDeletionService;
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * The first four arguments go to the base class. The deployment type is injected from the
     * irt.deployment-type property.
     */
    public PrepareB2BScenariosForVersioning(PlatformTransactionManager platformTransactionManager,
                                            OrganizationDao organizationDao,
                                            PropertyDao propertyDao,
                                            @Value("${irt.deployment-type}") String deploymentType,
                                            TrackedObjectDao trackedObjectDao,
                                            IntegrationObjectDao integrationObjectDao,
                                            CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao,
                                            TrackedObjectDeletionService trackedObjectDeletionService,
                                            TrackedObjectSearchService trackedObjectSearchService) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
        this.integrationObjectDao = integrationObjectDao;
        this.cpiIntegrationObjectDataDao = cpiIntegrationObjectDataDao;
        this.trackedObjectDeletionService = trackedObjectDeletionService;
        this.trackedObjectSearchService = trackedObjectSearchService;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // No deleted filter is set in the criteria, so deleted scenarios and older versions come
        // back too; the loop below sends them to deletion.
        List<TrackedObject> trackedObjects = getB2BScenarioTrackedObjects(organizationId, batchMode);
        List<TrackedObject> scenariosForDeletion = new ArrayList<>();
        List<TrackedObject> scenariosForUpdate = new ArrayList<>();

        for (TrackedObject trackedObject : trackedObjects) {
            // The latest version is a scenario that is not deleted and has no next version. For a
            // chain A to B to C, only C is kept for update, while A and B are deleted.
            if (!trackedObject.isDeleted() && trackedObject.getNextVersionId() == null) {
                scenariosForUpdate.add(trackedObject);
            } else {
                scenariosForDeletion.add(trackedObject);
            }
        }

        // Must run before integration objects are assigned, because they copy the renamed scenario
        // name. It must also run before collapsing, which groups by the renamed external id.
        renameScenariosToStableIdentity(scenariosForUpdate, organizationId, batchMode);

        List<IntegrationObject> integrationObjectsForUpdate = new ArrayList<>();
        List<IntegrationObject> integrationObjectsForDeletion = new ArrayList<>();
        // Only non-deleted B2B_SCENARIO integration objects are loaded, with their object data
        // initialised, because the technical name on the CPI data is changed later.
        assignIntegrationObjectsToScenarios(
            getB2BScenarioIntegrationObjects(organizationId, batchMode),
            integrationObjectsForUpdate,
            integrationObjectsForDeletion,
            scenariosForUpdate
        );

        // Mutates all four lists in place. Duplicate scenarios and their integration objects are
        // moved from the update lists to the deletion lists.
        collapseScenariosSharingExternalId(
            scenariosForUpdate,
            integrationObjectsForUpdate,
            scenariosForDeletion,
            integrationObjectsForDeletion,
            batchMode
        );

        // Writes happen in this order: scenario updates, tracked object deletion, integration
        // object and CPI data updates, and finally soft deletion of the discarded integration
        // objects.
        for (TrackedObject scenarioForUpdate : scenariosForUpdate) {
            trackedObjectDao.update(scenarioForUpdate, batchMode);
        }
        trackedObjectDeletionService.deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(scenariosForDeletion, organizationId, batchMode);
        for (IntegrationObject integrationObjectForUpdate : integrationObjectsForUpdate) {
            integrationObjectDao.update(integrationObjectForUpdate, batchMode);
            // The CPI data is written separately because its technical name was changed alongside
            // the integration object.
            cpiIntegrationObjectDataDao.update(integrationObjectForUpdate.getCpiIntegrationObjectData(), batchMode);
        }
        softDeleteDuplicates(integrationObjectsForDeletion, batchMode);
    }

    /**
     * Switches the identity of each scenario to the version group of the agreement it belongs to.
     * The former agreement id is kept as the agreement version id and is used to build the
     * external version id.
     */
    private void renameScenariosToStableIdentity(List<TrackedObject> scenariosForUpdate, String organizationId, boolean batchMode) {
        // The CLOUD_AGREEMENT parents of all scenarios are fetched in one call, keyed by scenario
        // id.
        Map<String, List<TrackedObject>> scenarioIdToAgreements = trackedObjectSearchService.getChildIdToTrackedObjectsParentsMap(
            Utils.getValuesList(scenariosForUpdate, TrackedObject::getId),
            Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT),
            organizationId,
            batchMode
        );
        // Fallback lookup for scenarios that have no agreement parent, built once for the whole
        // organization.
        Map<String, Map<String, String>> agentIdToAgreementIdToVersionGroup = getAgentIdToAgreementIdToVersionGroup(organizationId, batchMode);

        for (TrackedObject scenario : scenariosForUpdate) {
            // Detach the scenario from the local versioning chain.
            scenario.setPreviousVersionId(null);
            scenario.setTpmVersionedObjectActual(true);

            String localName = scenario.getName();
            // The transaction id is taken from the old name, before setName overwrites it below.
            String transactionId = TpmUtils.extractTransactionIdFromSource(localName);

            TrackedObject.AdditionalData additionalData = scenario.getDeserializedAdditionalData();
            // The old agreement id has to be read here, before setCloudAgreementId replaces it
            // with the version group. It becomes both the agreement version id and part of the
            // external version id.
            String agreementVersionId = additionalData.getCloudAgreementId();
            // Built from the old agreement id and the old local name, so this step must stay ahead
            // of the renaming.
            scenario.setExternalVersionId(TpmUtils.buildB2BScenarioExternalVersionId(agreementVersionId, localName));
            additionalData.setCloudAgreementVersionId(agreementVersionId);

            String versionGroupId = resolveAgreementVersionGroupId(scenario, scenarioIdToAgreements, agentIdToAgreementIdToVersionGroup);
            // With no version group, the name, external id and agreement id stay as they were. The
            // version fields set above still apply. Example: version group VG1 and transaction id
            // T42 give the name and external id VG1|T42.
            if (versionGroupId != null) {
                String name = "%s|%s".formatted(versionGroupId, transactionId);
                scenario.setName(name);
                scenario.setExternalId(name);
                additionalData.setCloudAgreementId(versionGroupId);
            }
            // Writes the changed additional data back onto the scenario, so that the later
            // trackedObjectDao.update persists it.
            scenario.serializeAdditionalData();
        }
    }

    private String resolveAgreementVersionGroupId(TrackedObject scenario,
                                                  Map<String, List<TrackedObject>> scenarioIdToAgreements,
                                                  Map<String, Map<String, String>> agentIdToAgreementIdToVersionGroup) {
        // Only the first agreement parent is used. If a scenario has several, its version group is
        // the external id of whichever one the search service returns first.
        List<TrackedObject> agreements = scenarioIdToAgreements.get(scenario.getId());
        if (!CollectionUtils.isEmpty(agreements)) {
            return agreements.get(0).getExternalId();
        }
        // Fallback: version group of the first agreement of the same agent whose name matches
        // the agreement id stored on the scenario.
        String agreementId = scenario.getDeserializedAdditionalData().getCloudAgreementId();
        // Returns null when the agent has no agreements or none is named after the stored
        // agreement id; the scenario then keeps its name.
        return agentIdToAgreementIdToVersionGroup
            .getOrDefault(scenario.getAgentId(), Collections.emptyMap())
            .get(agreementId);
    }

    private void assignIntegrationObjectsToScenarios(List<IntegrationObject> b2bScenarioIntegrationObjects,
                                                     List<IntegrationObject> integrationObjectsForUpdate,
                                                     List<IntegrationObject> integrationObjectsForDeletion,
                                                     List<TrackedObject> scenariosForUpdate) {
        // Integration objects are linked to scenarios only through the tracked object group id, so
        // only the surviving scenarios can claim one.
        Map<String, TrackedObject> groupIdToScenario = Utils.buildIdToObjectMap(scenariosForUpdate, TrackedObject::getGroupId);

        for (IntegrationObject integrationObject : b2bScenarioIntegrationObjects) {
            TrackedObject scenario = groupIdToScenario.get(integrationObject.getTrackedObjectGroupId());
            if (scenario == null) {
                // No latest scenario for this group: the object is deleted.
                integrationObjectsForDeletion.add(integrationObject);
                continue;
            }
            // The title, hash and technical name all come from the new scenario name, and the hash
            // is computed from that same name, so the three stay consistent.
            integrationObject.setTitle(scenario.getName());
            integrationObject.setHash(CpiIntegrationObjectData.buildHash(scenario.getName()));
            integrationObject.getCpiIntegrationObjectData().setTechnicalName(scenario.getName());
            integrationObjectsForUpdate.add(integrationObject);
        }
    }

    /**
     * Keeps one scenario per agent and external id. The other scenarios are moved to deletion
     * together with their integration objects.
     */
    private void collapseScenariosSharingExternalId(List<TrackedObject> scenariosForUpdate,
                                                    List<IntegrationObject> integrationObjectsForUpdate,
                                                    List<TrackedObject> scenariosForDeletion,
                                                    List<IntegrationObject> integrationObjectsForDeletion,
                                                    boolean batchMode) {
        // Counts are computed for all integration objects being updated, before any of them are
        // removed as losers.
        Map<String, Integer> integrationObjectIdToOwnedDataCount = buildIntegrationObjectIdToOwnedDataCount(integrationObjectsForUpdate, batchMode);
        Map<String, IntegrationObject> groupIdToIntegrationObject = Utils.buildIdToObjectMap(integrationObjectsForUpdate, IntegrationObject::getTrackedObjectGroupId);

        // Grouping by agent first means equal external ids under different agents are never
        // collapsed together.
        Map<String, List<TrackedObject>> agentIdToScenariosForUpdate = Utils.buildMultiValueMapFromListRemovingDuplicates(
            scenariosForUpdate, TrackedObject::getAgentId, TrackedObject::getSelf
        );

        for (List<TrackedObject> agentScenarios : agentIdToScenariosForUpdate.values()) {
            Map<String, List<TrackedObject>> externalIdToScenarios = Utils.buildMultiValueMapFromListRemovingDuplicates(
                agentScenarios, TrackedObject::getExternalId, TrackedObject::getSelf
            );
            for (List<TrackedObject> sameExternalIdScenarios : externalIdToScenarios.values()) {
                // A group with a single scenario has no conflict and keeps its scenario.
                if (sameExternalIdScenarios.size() <= 1) {
                    continue;
                }

                String survivingGroupId = resolveSurvivingGroupId(sameExternalIdScenarios, groupIdToIntegrationObject, integrationObjectIdToOwnedDataCount);

                for (TrackedObject scenario : sameExternalIdScenarios) {
                    if (Objects.equals(scenario.getGroupId(), survivingGroupId)) {
                        continue;
                    }
                    // The losing scenario goes to tracked object deletion, while its integration
                    // object below is only soft-deleted.
                    scenariosForDeletion.add(scenario);
                    scenariosForUpdate.remove(scenario);

                    IntegrationObject loser = groupIdToIntegrationObject.get(scenario.getGroupId());
                    if (loser != null) {
                        integrationObjectsForDeletion.add(loser);
                        integrationObjectsForUpdate.remove(loser);
                    }
                }
            }
        }
    }

    private String resolveSurvivingGroupId(List<TrackedObject> sameExternalIdScenarios,
                                           Map<String, IntegrationObject> groupIdToIntegrationObject,
                                           Map<String, Integer> integrationObjectIdToOwnedDataCount) {
        // Scenarios without an integration object cannot win through the ranking below; they only
        // matter in the fallback.
        List<IntegrationObject> candidates = new ArrayList<>();
        for (TrackedObject scenario : sameExternalIdScenarios) {
            IntegrationObject integrationObject = groupIdToIntegrationObject.get(scenario.getGroupId());
            if (integrationObject != null) {
                candidates.add(integrationObject);
            }
        }
        // Prefer the object owning the most test cases and recordings, then the smallest id.
        return candidates.stream()
            .min(Comparator
                .comparingInt((IntegrationObject io) -> integrationObjectIdToOwnedDataCount.getOrDefault(io.getId(), 0)).reversed()
                .thenComparing(AbstractEntity::getId))
            .map(IntegrationObject::getTrackedObjectGroupId)
            // No integration object: keep the scenario with the smallest group id.
            .orElseGet(() -> sameExternalIdScenarios.stream()
                .map(TrackedObject::getGroupId)
                .min(Comparator.naturalOrder())
                .orElseThrow());
    }

    private void softDeleteDuplicates(List<IntegrationObject> duplicateIntegrationObjects, boolean batchMode) {
        // An empty list skips the DAO call altogether.
        if (duplicateIntegrationObjects.isEmpty()) {
            return;
        }
        List<String> ids = duplicateIntegrationObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList());
        // Rows are kept: each one is flagged deleted and stamped with the current time as its last
        // sync date.
        integrationObjectDao.setDeletedFlagTrueAndUpdateLastSyncDateByIds(ids, new Date(), batchMode);
    }

    private Map<String, Integer> buildIntegrationObjectIdToOwnedDataCount(List<IntegrationObject> candidates, boolean batchMode) {
        // Each count kind is fetched with a single bulk query over all candidate ids.
        List<String> candidateIds = candidates.stream().map(AbstractEntity::getId).toList();
        Map<String, Integer> integrationObjectIdToTestCaseCount = Counter.toMap(
            integrationObjectDao.selectAgentTestCasesCountOfIntegrationObjects(candidateIds, batchMode));
        Map<String, Integer> integrationObjectIdToRecordingCount = Counter.toMap(
            integrationObjectDao.selectRecordingRequestCountOfIntegrationObjects(candidateIds, batchMode));

        Map<String, Integer> integrationObjectIdToOwnedDataCount = new HashMap<>();
        for (String candidateId : candidateIds) {
            // Owned data is the test case count plus the recording count, and a missing entry
            // counts as zero. Example: 3 test cases and 2 recordings give 5.
            integrationObjectIdToOwnedDataCount.put(candidateId,
                integrationObjectIdToTestCaseCount.getOrDefault(candidateId, 0) + integrationObjectIdToRecordingCount.getOrDefault(candidateId, 0));
        }
        return integrationObjectIdToOwnedDataCount;
    }

    private List<TrackedObject> getB2BScenarioTrackedObjects(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_B2B_SCENARIO));
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    private List<IntegrationObject> getB2BScenarioIntegrationObjects(String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.B2B_SCENARIO);
        integrationObjectSearchCriteria.setInitObjectData(true);
        // Integration objects already deleted are left out, so they are neither renamed nor
        // soft-deleted again.
        integrationObjectSearchCriteria.setDeleted(false);
        return integrationObjectDao.searchByCriteria(integrationObjectSearchCriteria, batchMode);
    }

    private Map<String, Map<String, String>> getAgentIdToAgreementIdToVersionGroup(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria agreementSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        agreementSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT));

        Map<String, Map<String, String>> agentIdToAgreementIdToVersionGroup = new HashMap<>();
        for (TrackedObject agreement : trackedObjectDao.searchByCriteria(agreementSearchCriteria, batchMode)) {
            // Keyed by agreement name, which is matched against the agreement id stored on the
            // scenario. putIfAbsent keeps the first agreement found for each agent and name, so
            // later ones with the same name are ignored.
            agentIdToAgreementIdToVersionGroup
                .computeIfAbsent(agreement.getAgentId(), id -> new HashMap<>())
                .putIfAbsent(agreement.getName(), agreement.getExternalId());
        }
        return agentIdToAgreementIdToVersionGroup;
    }
}
