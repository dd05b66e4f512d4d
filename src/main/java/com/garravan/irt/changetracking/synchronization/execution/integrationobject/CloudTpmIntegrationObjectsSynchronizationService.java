/*
 * Mirrors each agent's tracked B2B scenarios into integration objects of type B2B_SCENARIO, each
 * backed by a CpiIntegrationObjectData row and a B2BScenarioObjectData row of copied details.
 * syncWithAgent gathers the ids of scenarios that changed, either directly or through a linked
 * iflow, MAG, MIG or agreement, loads those scenarios and the existing integration objects keyed
 * by a hash of the scenario name, and hands both to processIntegrationObjects, which sorts each
 * scenario into create, update or restore. The prepare and handle helpers fill the B2B data from
 * lookup maps built once per run plus per-scenario searches. Hashes that no live scenario claims
 * are marked deleted last, all within one transaction and with the batchMode flag fixed to true.
 */
package com.garravan.irt.changetracking.synchronization.execution.integrationobject;

import com.garravan.commons.Utils;
import com.garravan.integration.tpm.entity.MagMetadata;
import com.garravan.integration.tpm.entity.MigMetadata;
import com.garravan.integration.tpm.enumtypes.MagUsage;
import com.garravan.irt.changetracking.CpiEndpointService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.CustomCollectors;
import com.garravan.irt.dao.daowrapper.B2BScenarioObjectDataDao;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_B2B_SCENARIO;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_COMPANY_PROFILE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_SUBSIDIARY;

/**
 * Holds no per-run state: every field is an injected collaborator or the pattern compiled once in
 * the constructor, and all intermediate maps and lists travel through method parameters, so two
 * runs for different agents share nothing mutable held by this bean.
 */
@Service
@Slf4j
public class CloudTpmIntegrationObjectsSynchronizationService {

    private final IntegrationObjectDao integrationObjectDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    private final CpiEndpointService cpiEndpointService;
    private final B2BScenarioObjectDataDao b2BScenarioObjectDataDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    /**
     * Compiled from the irt.ctt.agreement-plain-id-regexp property or its default;
     * handlePartnerDirectoryStringParameters reads the named groups senderAdapterType,
     * senderDocumentStandard, senderDocumentVersion, initiatorSenderQualifier,
     * initiatorReceiverQualifier and senderMessageType, so a replacement pattern must define all
     * six or Matcher.group throws IllegalArgumentException once a value matches.
     */
    private final Pattern agreementPlainIdRegex;
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * The default pattern splits a value on separators of one, two or four hyphens, using lazy
     * groups and lookaheads; for example "A-B--C-D-E----F-G----H" gives senderAdapterType A,
     * senderDocumentStandard B, senderDocumentVersion C, initiatorSenderId D,
     * initiatorSenderQualifier E, initiatorReceiverId F, initiatorReceiverQualifier G and
     * senderMessageType H.
     */
    public CloudTpmIntegrationObjectsSynchronizationService(IntegrationObjectDao integrationObjectDao,
                                                            TrackedObjectDao trackedObjectDao,
                                                            TrackedObjectModelInitializationService trackedObjectModelInitializationService,
                                                            CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao,
                                                            CpiEndpointService cpiEndpointService,
                                                            B2BScenarioObjectDataDao b2BScenarioObjectDataDao,
                                                            IntegrationObjectSearchService integrationObjectSearchService,
                                                            @Value("${irt.ctt.agreement-plain-id-regexp:^(?<senderAdapterType>.*?)(?=-)-(?<senderDocumentStandard>.*?)(?=--)--(?<senderDocumentVersion>.*?)(?=-)-(?<initiatorSenderId>.*?)(?=-)-(?<initiatorSenderQualifier>.*?)(?=----)----(?<initiatorReceiverId>.*?)(?=-)-(?<initiatorReceiverQualifier>.*?)(?=----)----(?<senderMessageType>.*?)$}") String agreementPlainIdRegexString,
                                                            TrackedObjectSearchService trackedObjectSearchService) {
        this.integrationObjectDao = integrationObjectDao;
        this.trackedObjectModelInitializationService = trackedObjectModelInitializationService;
        this.trackedObjectDao = trackedObjectDao;
        this.cpiIntegrationObjectDataDao = cpiIntegrationObjectDataDao;
        this.cpiEndpointService = cpiEndpointService;
        this.b2BScenarioObjectDataDao = b2BScenarioObjectDataDao;
        this.integrationObjectSearchService = integrationObjectSearchService;
        // Compiling here means an invalid property value fails bean creation with
        // PatternSyntaxException, rather than failing part way through a sync.
        this.agreementPlainIdRegex = Pattern.compile(agreementPlainIdRegexString);
        this.trackedObjectSearchService = trackedObjectSearchService;
    }

    /**
     * Must run after the tracked-object results in synchronizationResult and the queued iflow
     * changes in iflowsContainer are complete, because both are read here to choose which
     * scenarios to refresh. Any exception, the virtual-agent check included, propagates out of the
     * transaction, and Spring by default rolls back on runtime exceptions.
     */
    @Transactional
    public void syncWithAgent(Agent agent, CttSynchronizationResult synchronizationResult,
                              SyncObjectsContainer iflowsContainer) {
        log.debug("#syncWithAgent: agent={}", agent.getSystemId());
        // Fixed to true and passed to every DAO call and lookup below that takes the flag; no path
        // in this class runs with batching off.
        boolean batchMode = true;

        // Runs first, even ahead of the virtual-agent check, so every later call made with
        // batchMode true comes after the batch session is initialised.
        trackedObjectDao.initBatchSession();

        // Virtual agents are rejected with IllegalStateException before any scenario lookup, so
        // for them nothing is read or written beyond the batch session set up above.
        if (agent.isVirtual()) {
            throw new IllegalStateException("Synchronization is not supported for virtual agents. " +
                "You can change 'virtual' attribute on the Agents Configuration view.");
        }

        // Scenarios are looked up as parents of the changed iflows, whose tracked object ids are
        // read from the iflow rows queued to insert, update or delete.
        List<String> b2bScenarioTrackedObjectIdsRelatedToChangedIFlows = getB2bScenarioTrackedObjectIdsRelatedToIFlows(iflowsContainer);

        // MAG and MIG changes share one helper, which treats each changed integration advisory
        // object as a child and collects its CLOUD_B2B_SCENARIO parents; a null result item yields
        // an empty list.
        List<String> b2bScenarioTrackedObjectIdsRelatedToChangedMags = getB2bScenarioTrackedObjectIdsRelatedToIntegrationAdvisoryObjects(
            synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CLOUD_MAG)
        );

        List<String> b2bScenarioTrackedObjectIdsRelatedToChangedMigs = getB2bScenarioTrackedObjectIdsRelatedToIntegrationAdvisoryObjects(
            synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CLOUD_MIG)
        );

        // Agreement changes are widened to every version in the changed agreement groups before
        // their B2B scenario children are collected, so a change to one version also refreshes
        // scenarios linked to a sibling version.
        List<String> b2bScenarioTrackedObjectIdsRelatedToChangedAgreements = getB2bScenarioTrackedObjectIdsRelatedToAgreements(
            synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CLOUD_AGREEMENT),
            agent,
            batchMode
        );

        // Null when this run produced no CLOUD_B2B_SCENARIO results, in which case only the
        // related ids gathered above drive the sync.
        CttSynchronizationResultItem b2bScenarioResultItem = synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CLOUD_B2B_SCENARIO);
        // A set, because one scenario can be reached through several routes, for example its own
        // new version plus a changed iflow, and must be processed only once.
        Set<String> b2bScenarioTrackedObjectIdsToSync = new HashSet<>();
        if (b2bScenarioResultItem != null) {
            // Created, deleted, new-version and effectively-equal scenario ids all count as
            // changed; deleted ones are kept because getNameToB2bScenarioMap still loads deleted
            // scenarios in non-forced mode, which lets their integration objects be marked
            // deleted.
            b2bScenarioTrackedObjectIdsToSync.addAll(b2bScenarioResultItem.getCreatedObjectIds());
            b2bScenarioTrackedObjectIdsToSync.addAll(b2bScenarioResultItem.getDeletedObjectIds());
            b2bScenarioTrackedObjectIdsToSync.addAll(b2bScenarioResultItem.getNewVersionIds());
            b2bScenarioTrackedObjectIdsToSync.addAll(b2bScenarioResultItem.getEffectivelyEqualObjectIds());
        }

        b2bScenarioTrackedObjectIdsToSync.addAll(b2bScenarioTrackedObjectIdsRelatedToChangedIFlows);
        b2bScenarioTrackedObjectIdsToSync.addAll(b2bScenarioTrackedObjectIdsRelatedToChangedMags);
        b2bScenarioTrackedObjectIdsToSync.addAll(b2bScenarioTrackedObjectIdsRelatedToChangedMigs);
        b2bScenarioTrackedObjectIdsToSync.addAll(b2bScenarioTrackedObjectIdsRelatedToChangedAgreements);

        // When true, the id filters in getNameToB2bScenarioMap and
        // getB2bScenarioIntegrationObjects are dropped, so every live scenario and every B2B
        // integration object of the agent takes part, even if nothing changed.
        boolean synchronizeIntegrationObjectsForcibly =
            agent.getDeserializedAdditionalData().isSynchronizeIntegrationObjectsForcibly();

        // Without the force flag and with no changed scenario the pass ends here, before any of
        // the lookup maps in processIntegrationObjects are built.
        if (!synchronizeIntegrationObjectsForcibly && b2bScenarioTrackedObjectIdsToSync.isEmpty()) {
            return;
        }
        // Keys are scenario names; each name is hashed with CpiIntegrationObjectData.buildHash to
        // find its integration object, so the same name always leads to the same integration
        // object across runs.
        Map<String, TrackedObject> nameToB2bScenarioMap = getNameToB2bScenarioMap(
            agent,
            new ArrayList<>(b2bScenarioTrackedObjectIdsToSync),
            synchronizeIntegrationObjectsForcibly,
            batchMode
        );

        // These two lists split the integration objects found below by their deleted flag;
        // processIntegrationObjects removes matched hashes from the first list in place, so its
        // contents change during that call.
        List<String> hashesOfExistedIntegrationObjects = new ArrayList<>();
        List<String> hashesOfDeletedIntegrationObjects = new ArrayList<>();
        // Hashes are built from the names of the loaded scenarios, so in non-forced mode only
        // integration objects belonging to those scenarios come back.
        List<IntegrationObject> b2bScenarioIntegrationObjects = getB2bScenarioIntegrationObjects(
            agent,
            nameToB2bScenarioMap.values()
                .stream()
                .map(TrackedObject::getName)
                .map(CpiIntegrationObjectData::buildHash)
                .toList(),
            synchronizeIntegrationObjectsForcibly,
            batchMode
        );

        // Each integration object lands in exactly one of the two lists according to isDeleted,
        // and both lists keep the search order.
        for (IntegrationObject b2bScenarioIntegrationObject : b2bScenarioIntegrationObjects) {
            String hash = b2bScenarioIntegrationObject.getHash();
            if (b2bScenarioIntegrationObject.isDeleted()) {
                hashesOfDeletedIntegrationObjects.add(hash);
            } else {
                hashesOfExistedIntegrationObjects.add(hash);
            }
        }

        // After this call the existed list holds only hashes whose scenario is deleted or, in
        // forced mode, whose scenario is not among the live scenarios loaded above.
        processIntegrationObjects(
            hashesOfExistedIntegrationObjects,
            hashesOfDeletedIntegrationObjects,
            nameToB2bScenarioMap,
            agent,
            batchMode
        );

        // hashes left here belong to integration objects without a live B2B scenario, so they are marked as deleted
        if (!hashesOfExistedIntegrationObjects.isEmpty()) {
            // One new Date is shared by every object marked deleted here, so they all carry the
            // same last synchronization date.
            integrationObjectDao.setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(
                agent.getId(),
                hashesOfExistedIntegrationObjects,
                new Date(),
                batchMode
            );
        }
    }

    /**
     * Builds every lookup map once per run, then classifies each loaded scenario by its hash:
     * found among live integration objects means update, among deleted ones means restore plus
     * update, and nowhere means create; a deleted scenario is never created, updated or restored.
     * Example: live A with a live object, live B with a deleted object, live C with none and
     * deleted D with a live object give update A, restore and update B, create C, and leave D's
     * hash for the caller to mark deleted.
     */
    private void processIntegrationObjects(List<String> hashesOfExistedIntegrationObjects,
                                           List<String> hashesOfDeletedIntegrationObjects,
                                           Map<String, TrackedObject> nameToB2bScenarioMap,
                                           Agent agent,
                                           boolean batchMode) {
        // Holds only alive actual versions of the business entity types, keyed by tracked object
        // id; the partner and company handlers resolve agreement children through it and skip any
        // id missing from it.
        Map<String, TrackedObject> idToBusinessEntityMap = getIdToBusinessEntityMap(agent, batchMode);

        // Every non-deleted version of each integration advisory object, grouped by external id;
        // both maps derived next are built from it.
        Map<String, List<TrackedObject>> externalIdToIntegrationAdvisoryVersionsMap = getExternalIdToIntegrationAdvisoryVersionsMap(
            agent,
            batchMode
        );

        // Picks one version per external id; MAG status, version and mapping type and both MIG
        // status and version are all read from this map, never from the full version lists.
        Map<String, TrackedObject> externalIdToBestIntegrationAdvisoryTrackedObjectMap =
            buildExternalIdToBestIntegrationAdvisoryTrackedObjectMap(externalIdToIntegrationAdvisoryVersionsMap);

        // Keyed by MAG external version id, which handleMags matches against the object guid in
        // the scenario's MAG metadata.
        Map<String, MagUsage> magVersionIdToMagUsageMap = buildMagVersionIdToMagUsageMap(externalIdToIntegrationAdvisoryVersionsMap);

        // Resolves the main, pre and post iflow URLs stored on each scenario to iflow tracked
        // objects for handleIFlows.
        Map<String, TrackedObject> processDirectSenderUrlToIflowMap = cpiEndpointService.getProcessDirectSenderUrlToIflowMap(
            agent,
            batchMode
        );

        // Built from a search with no deleted filter, grouped by group id;
        // initAgreementVersionFields finds the linked, latest and active versions within each
        // group's list.
        Map<String, List<TrackedObject>> groupIdToAgreementVersionsMap = getGroupIdToAgreementVersionsMap(
            agent,
            batchMode
        );
        // Limited to the groups of the loaded scenarios and to non-deleted versions;
        // initB2bScenarioActivationFields reads it to decide whether a scenario is activated.
        Map<String, List<TrackedObject>> groupIdToB2bScenarioVersionsMap = getGroupIdToB2bScenarioVersionsMap(
            agent,
            nameToB2bScenarioMap.values(),
            batchMode
        );

        // newCount and restoredCount only feed the debug log below; the three lists drive the
        // actual writes.
        int newCount = 0;
        int restoredCount = 0;
        List<String> namesOfNewIntegrationObjects = new ArrayList<>();
        List<String> namesOfIntegrationObjectsForUpdate = new ArrayList<>();
        List<String> restoredObjectsHashes = new ArrayList<>();

        // A hash is checked against the existed list first, so a hash present in both lists is
        // treated as a live object to update.
        for (String b2bScenarioName : nameToB2bScenarioMap.keySet()) {
            String hash = CpiIntegrationObjectData.buildHash(b2bScenarioName);
            TrackedObject b2bScenarioTrackedObject = nameToB2bScenarioMap.get(b2bScenarioName);
            if (hashesOfExistedIntegrationObjects.contains(hash)) {
                // When the scenario is deleted the hash is left in the existed list, so
                // syncWithAgent later marks that integration object deleted.
                if (!b2bScenarioTrackedObject.isDeleted()) {
                    // Removing the hash is what keeps a live scenario's integration object from
                    // being marked deleted by syncWithAgent after this call returns.
                    hashesOfExistedIntegrationObjects.remove(hash);
                    namesOfIntegrationObjectsForUpdate.add(b2bScenarioName);
                }
            } else if (hashesOfDeletedIntegrationObjects.contains(hash)) {
                // A deleted object whose scenario is live again is both refilled by
                // updateIntegrationObjects and has its deleted flag cleared at the end of this
                // method.
                if (!b2bScenarioTrackedObject.isDeleted()) {
                    restoredCount++;
                    restoredObjectsHashes.add(hash);
                    namesOfIntegrationObjectsForUpdate.add(b2bScenarioName);
                }
            } else {
                // A deleted scenario with no integration object is skipped entirely, so no object
                // is created for it.
                if (!b2bScenarioTrackedObject.isDeleted()) {
                    newCount++;
                    namesOfNewIntegrationObjects.add(b2bScenarioName);
                }
            }
        }

        log.debug("{} new B2B Scenario integration objects will be created, {} B2B Scenario integration objects will be restored", newCount, restoredCount);
        // The create list never overlaps the update list, since each scenario name takes exactly
        // one branch above; restored names appear in both the update list and the restore hashes.
        if (!namesOfNewIntegrationObjects.isEmpty()) {
            createIntegrationObjects(
                namesOfNewIntegrationObjects,
                agent,
                nameToB2bScenarioMap,
                idToBusinessEntityMap,
                externalIdToBestIntegrationAdvisoryTrackedObjectMap,
                magVersionIdToMagUsageMap,
                processDirectSenderUrlToIflowMap,
                groupIdToAgreementVersionsMap,
                groupIdToB2bScenarioVersionsMap,
                batchMode
            );
        }

        if (!namesOfIntegrationObjectsForUpdate.isEmpty()) {
            updateIntegrationObjects(
                namesOfIntegrationObjectsForUpdate,
                agent,
                nameToB2bScenarioMap,
                idToBusinessEntityMap,
                externalIdToBestIntegrationAdvisoryTrackedObjectMap,
                magVersionIdToMagUsageMap,
                processDirectSenderUrlToIflowMap,
                groupIdToAgreementVersionsMap,
                groupIdToB2bScenarioVersionsMap,
                batchMode
            );
        }

        // Runs after updateIntegrationObjects, which sets no deleted flag itself, so restored
        // objects get their flag cleared and their last sync date set here with one shared
        // timestamp.
        if (!restoredObjectsHashes.isEmpty()) {
            integrationObjectDao.setDeletedFlagFalseAndUpdateLastSyncDateByAgentIdAndByHashes(
                agent.getId(),
                restoredObjectsHashes,
                new Date(),
                batchMode
            );
        }
    }

    /**
     * Finds the agent's B2B_SCENARIO integration objects, deleted and live alike, since the caller
     * splits them by isDeleted. The hash filter applies only when not forcing, so a forced run
     * returns all of them, including objects whose scenario no longer exists.
     */
    private List<IntegrationObject> getB2bScenarioIntegrationObjects(Agent agent, List<String> b2bScenarioIntegrationObjectHashes,
                                                                     boolean synchronizeIntegrationObjectsForcibly, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.B2B_SCENARIO);
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        if (!synchronizeIntegrationObjectsForcibly) {
            integrationObjectSearchCriteria.setIntegrationObjectHashes(b2bScenarioIntegrationObjectHashes);
        }

        return integrationObjectDao.searchByCriteria(integrationObjectSearchCriteria, batchMode);
    }

    /**
     * Loads the actual version of each CLOUD_B2B_SCENARIO. Without forcing it filters by the given
     * ids and keeps deleted scenarios, so their objects can be marked deleted; with forcing it
     * takes every non-deleted scenario of the agent. The result is keyed by name, which
     * processIntegrationObjects hashes to match integration objects.
     */
    private Map<String, TrackedObject> getNameToB2bScenarioMap(Agent agent,
                                                               List<String> b2bScenarioTrackedObjectIds,
                                                               boolean synchronizeIntegrationObjectsForcibly,
                                                               boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_B2B_SCENARIO));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsActualVersion(true);
        if (!synchronizeIntegrationObjectsForcibly) {
            trackedObjectSearchCriteria.setTrackedObjectIds(b2bScenarioTrackedObjectIds);
        } else {
            trackedObjectSearchCriteria.setIsDeleted(false);
        }
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        return Utils.buildIdToObjectMap(trackedObjects, TrackedObject::getName);
    }

    /**
     * Keyed by id rather than name because the agreement child searches return ids, which the
     * partner and company handlers look up here.
     */
    private Map<String, TrackedObject> getIdToBusinessEntityMap(Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getTpmBusinessEntityObjectTypes());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.useAliveActualVersion();
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        return Utils.buildIdToObjectMap(trackedObjects, AbstractEntity::getId);
    }

    /**
     * No actual-version filter is set, so every non-deleted version appears, grouped by external
     * id, and buildExternalIdToBestIntegrationAdvisoryTrackedObjectMap chooses among them.
     */
    private Map<String, List<TrackedObject>> getExternalIdToIntegrationAdvisoryVersionsMap(Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getTpmIntegrationAdvisoryObjectTypes());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        return Utils.buildIdToObjectsMapFromList(trackedObjects, TrackedObject::getExternalId);
    }

    /**
     * Keyed by group id, so all versions of one agreement share a list, deleted versions included
     * since no deleted filter is set.
     */
    private Map<String, List<TrackedObject>> getGroupIdToAgreementVersionsMap(Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        return Utils.buildIdToObjectsMapFromList(trackedObjects, TrackedObject::getGroupId);
    }

    /**
     * Returns an empty map without searching when no scenarios are loaded, so no search is ever
     * sent with an empty group id list.
     */
    private Map<String, List<TrackedObject>> getGroupIdToB2bScenarioVersionsMap(
        Agent agent,
        Collection<TrackedObject> b2bScenarioTrackedObjects,
        boolean batchMode
    ) {
        // distinct keeps one entry per group even when several loaded scenarios share a group.
        List<String> groupIds = b2bScenarioTrackedObjects.stream()
            .map(TrackedObject::getGroupId)
            .distinct()
            .toList();
        if (groupIds.isEmpty()) {
            return Collections.emptyMap();
        }
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_B2B_SCENARIO));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setGroupIds(groupIds);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        return Utils.buildIdToObjectsMapFromList(trackedObjects, TrackedObject::getGroupId);
    }

    /**
     * For each new scenario, builds the B2B data first, then the CpiIntegrationObjectData and
     * IntegrationObject, and inserts them in the order object data, integration object, B2B data.
     * Creation date and author come from values stored on the scenario, modification date and
     * author from its last change.
     */
    private void createIntegrationObjects(List<String> namesOfNewIntegrationObjects,
                                          Agent agent,
                                          Map<String, TrackedObject> b2bScenarioTrackedObjectsMap,
                                          Map<String, TrackedObject> idToBusinessEntityMap,
                                          Map<String, TrackedObject> externalIdToBestIntegrationAdvisoryTrackedObjectMap,
                                          Map<String, MagUsage> magVersionIdToMagUsageMap,
                                          Map<String, TrackedObject> processDirectSenderUrlToIflowMap,
                                          Map<String, List<TrackedObject>> groupIdToAgreementVersionsMap,
                                          Map<String, List<TrackedObject>> groupIdToB2bScenarioVersionsMap,
                                          boolean batchMode) {
        for (String b2bScenarioName : namesOfNewIntegrationObjects) {
            // Every name here came from nameToB2bScenarioMap in processIntegrationObjects, so the
            // lookup always finds a scenario.
            TrackedObject b2bScenarioTrackedObject = b2bScenarioTrackedObjectsMap.get(b2bScenarioName);

            B2BScenarioObjectData b2BScenarioObjectData = prepareB2BScenarioObjectData(
                idToBusinessEntityMap,
                processDirectSenderUrlToIflowMap,
                externalIdToBestIntegrationAdvisoryTrackedObjectMap,
                magVersionIdToMagUsageMap,
                b2bScenarioTrackedObject,
                groupIdToAgreementVersionsMap,
                groupIdToB2bScenarioVersionsMap,
                batchMode
            );

            // The technical name is the scenario name, which updateIntegrationObjects later uses
            // to find the scenario again.
            CpiIntegrationObjectData cpiIntegrationObjectData = new CpiIntegrationObjectData();
            cpiIntegrationObjectData.setExternalId(b2bScenarioTrackedObject.getExternalId());
            cpiIntegrationObjectData.setTechnicalName(b2bScenarioName);
            cpiIntegrationObjectData.setDisplayedName(b2bScenarioTrackedObject.getDisplayedName());
            cpiIntegrationObjectData.setCreationDate(b2bScenarioTrackedObject.getDeserializedAdditionalData().getTpmObjectCreatedAt());
            cpiIntegrationObjectData.setCreatedBy(b2bScenarioTrackedObject.getDeserializedAdditionalData().getTpmObjectCreatedBy());
            cpiIntegrationObjectData.setModificationDate(b2bScenarioTrackedObject.getLastChangeDate());
            cpiIntegrationObjectData.setModifiedBy(b2bScenarioTrackedObject.getChangeBy());
            cpiIntegrationObjectData.getDeserializedAdditionalData().setTrackedObjectId(b2bScenarioTrackedObject.getId());
            // Copies the deserialized data, now holding the scenario's tracked object id, into its
            // serialized form ahead of the insert.
            cpiIntegrationObjectData.serializeAdditionalData();

            IntegrationObject integrationObject = new IntegrationObject();
            integrationObject.setOrganizationId(agent.getOrganizationId());
            integrationObject.setAgentId(agent.getId());
            // Same hash that syncWithAgent and processIntegrationObjects compute from the name, so
            // the next run finds this object through it.
            integrationObject.setHash(CpiIntegrationObjectData.buildHash(b2bScenarioName));
            integrationObject.setTitle(b2bScenarioName);
            integrationObject.setTrackedObjectGroupId(b2bScenarioTrackedObject.getGroupId());
            // Each new object gets its own new Date, unlike the bulk flag updates, which share one
            // timestamp per call.
            integrationObject.setLastSynchronizationDate(new Date());
            integrationObject.setObjectData(cpiIntegrationObjectData);
            integrationObject.setObjectType(IntegrationObjectType.B2B_SCENARIO);
            integrationObject.setHcpObjectDataId(cpiIntegrationObjectData.getId());

            // The object data is inserted first; the B2B data below is linked to it by the id read
            // after this insert.
            cpiIntegrationObjectDataDao.insert(cpiIntegrationObjectData, batchMode);
            integrationObjectDao.insert(integrationObject, batchMode);

            b2BScenarioObjectData.setCpiIntegrationObjectDataId(cpiIntegrationObjectData.getId());
            b2BScenarioObjectDataDao.insert(b2BScenarioObjectData, batchMode);
        }
    }

    /**
     * Reloads the integration objects by hash with their object data, refreshes that data from the
     * scenario and rebuilds the B2B data from scratch; creation date, creator, title and hash stay
     * as they were. The scenario is found by the technical name that createIntegrationObjects set
     * to the scenario name.
     */
    private void updateIntegrationObjects(List<String> namesOfIntegrationObjectsForUpdate,
                                          Agent agent,
                                          Map<String, TrackedObject> b2bScenarioTrackedObjectsMap,
                                          Map<String, TrackedObject> idToBusinessEntityMap,
                                          Map<String, TrackedObject> externalIdToBestIntegrationAdvisoryTrackedObjectMap,
                                          Map<String, MagUsage> magVersionIdToMagUsageMap,
                                          Map<String, TrackedObject> processDirectSenderUrlToIflowMap,
                                          Map<String, List<TrackedObject>> groupIdToAgreementVersionsMap,
                                          Map<String, List<TrackedObject>> groupIdToB2bScenarioVersionsMap,
                                          boolean batchMode) {
        // Searches by agent and hash only, so restored objects, still flagged deleted at this
        // point, are found as well.
        IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setIntegrationObjectHashes(Utils.getValuesList(
            namesOfIntegrationObjectsForUpdate,
            CpiIntegrationObjectData::buildHash
        ));
        // Requests the object data, which the loop below reads through
        // getCpiIntegrationObjectData.
        searchCriteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(searchCriteria, batchMode);

        // Maps object data id to its existing B2B data so each rebuilt B2B row can reuse the old
        // id; Collectors.toMap throws IllegalStateException if two objects share an object data
        // id.
        Map<String, B2BScenarioObjectData> cpiIntegrationObjectDataIdToB2BScenarioObjectDataMap = integrationObjects
            .stream()
            .map(IntegrationObject::getCpiIntegrationObjectData)
            .filter(cpiIntegrationObjectData1 -> cpiIntegrationObjectData1.getB2BScenarioObjectData() != null)
            .collect(Collectors.toMap(
                AbstractEntity::getId,
                CpiIntegrationObjectData::getB2BScenarioObjectData
            ));

        for (IntegrationObject preparedIntegrationObject : integrationObjects) {
            // Each object gets its own new Date, so timestamps within one run can differ slightly
            // between objects.
            preparedIntegrationObject.setLastSynchronizationDate(new Date());
            preparedIntegrationObject.setObjectType(IntegrationObjectType.B2B_SCENARIO);
            TrackedObject b2bScenarioTrackedObject = b2bScenarioTrackedObjectsMap.get(
                preparedIntegrationObject.getCpiIntegrationObjectData().getTechnicalName()
            );
            // Copies the scenario's current group id, so the integration object follows the group
            // of the actual scenario version.
            preparedIntegrationObject.setTrackedObjectGroupId(b2bScenarioTrackedObject.getGroupId());

            CpiIntegrationObjectData cpiIntegrationObjectData = preparedIntegrationObject.getCpiIntegrationObjectData();
            cpiIntegrationObjectData.setExternalId(b2bScenarioTrackedObject.getExternalId());
            cpiIntegrationObjectData.setDisplayedName(b2bScenarioTrackedObject.getDisplayedName());
            cpiIntegrationObjectData.setModificationDate(b2bScenarioTrackedObject.getLastChangeDate());
            cpiIntegrationObjectData.setModifiedBy(b2bScenarioTrackedObject.getChangeBy());
            cpiIntegrationObjectData.getDeserializedAdditionalData().setTrackedObjectId(b2bScenarioTrackedObject.getId());

            // Built fresh rather than from the existing row, so every value written comes only
            // from the scenario and the lookup maps of this run.
            B2BScenarioObjectData b2BScenarioObjectData = prepareB2BScenarioObjectData(
                idToBusinessEntityMap,
                processDirectSenderUrlToIflowMap,
                externalIdToBestIntegrationAdvisoryTrackedObjectMap,
                magVersionIdToMagUsageMap,
                b2bScenarioTrackedObject,
                groupIdToAgreementVersionsMap,
                groupIdToB2bScenarioVersionsMap,
                batchMode
            );

            // Serializes after setTrackedObjectId above, so the stored data points at the current
            // scenario version.
            cpiIntegrationObjectData.serializeAdditionalData();
            cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, batchMode);
            integrationObjectDao.update(preparedIntegrationObject, batchMode);
            // With an existing row the fresh data takes its id and replaces it; otherwise a new
            // row is inserted and linked to this object data.
            B2BScenarioObjectData existingB2BScenarioObjectData = cpiIntegrationObjectDataIdToB2BScenarioObjectDataMap.get(cpiIntegrationObjectData.getId());
            if (existingB2BScenarioObjectData != null) {
                b2BScenarioObjectData.setId(existingB2BScenarioObjectData.getId());
                b2BScenarioObjectDataDao.update(b2BScenarioObjectData, batchMode);
            } else {
                b2BScenarioObjectData.setCpiIntegrationObjectDataId(cpiIntegrationObjectData.getId());
                b2BScenarioObjectDataDao.insert(b2BScenarioObjectData, batchMode);
            }
        }
    }

    /**
     * Assembles a new B2BScenarioObjectData from the scenario's additional data, then from its
     * agreement, partner directory parameters, iflows, MAGs and MIGs; each handler fills only what
     * it finds and leaves the rest null. handleMags and handleMigs must run after the MAG and MIG
     * metadata are copied, because they read the guids back from b2BScenarioObjectData.
     */
    private B2BScenarioObjectData prepareB2BScenarioObjectData(
        Map<String, TrackedObject> idToBusinessEntityMap,
        Map<String, TrackedObject> processDirectSenderUrlToIflowMap,
        Map<String, TrackedObject> externalIdToBestIntegrationAdvisoryTrackedObjectMap,
        Map<String, MagUsage> magVersionIdToMagUsageMap,
        TrackedObject b2bScenarioTrackedObject,
        Map<String, List<TrackedObject>> groupIdToAgreementVersionsMap,
        Map<String, List<TrackedObject>> groupIdToB2bScenarioVersionsMap,
        boolean batchMode
    ) {
        B2BScenarioObjectData b2BScenarioObjectData = new B2BScenarioObjectData();
        // The B2B data stores the displayed name, while the integration object title and technical
        // name use the scenario name.
        b2BScenarioObjectData.setB2bScenarioName(b2bScenarioTrackedObject.getDisplayedName());
        b2BScenarioObjectData.setDirection(b2bScenarioTrackedObject.getDeserializedAdditionalData().getB2bScenarioDirection());
        b2BScenarioObjectData.setInitiator(b2bScenarioTrackedObject.getDeserializedAdditionalData().getInitiator());
        b2BScenarioObjectData.setReactor(b2bScenarioTrackedObject.getDeserializedAdditionalData().getReactor());
        // Activation comes from the group's non-deleted versions, not from the loaded version
        // alone.
        initB2bScenarioActivationFields(b2BScenarioObjectData, b2bScenarioTrackedObject, groupIdToB2bScenarioVersionsMap);
        b2BScenarioObjectData.setUpdateStatus(b2bScenarioTrackedObject.getDeserializedAdditionalData().getUpdateStatus());

        // These metadata values must be set before handleMags and handleMigs run below, which read
        // their guids.
        b2BScenarioObjectData.setSenderMig(b2bScenarioTrackedObject.getDeserializedAdditionalData().getSenderMig());
        b2BScenarioObjectData.setReceiverMig(b2bScenarioTrackedObject.getDeserializedAdditionalData().getReceiverMig());
        b2BScenarioObjectData.setMag(b2bScenarioTrackedObject.getDeserializedAdditionalData().getMag());
        b2BScenarioObjectData.setSenderCommunicationChannel(b2bScenarioTrackedObject.getDeserializedAdditionalData().getSenderCommunicationChannel());
        b2BScenarioObjectData.setReceiverCommunicationChannel(b2bScenarioTrackedObject.getDeserializedAdditionalData().getReceiverCommunicationChannel());
        b2BScenarioObjectData.setSenderSystemPurpose(b2bScenarioTrackedObject.getDeserializedAdditionalData().getSenderSystemPurpose());
        b2BScenarioObjectData.setSenderTypeSystem(b2bScenarioTrackedObject.getDeserializedAdditionalData().getSenderTypeSystem());
        b2BScenarioObjectData.setSenderTypeSystemVersion(b2bScenarioTrackedObject.getDeserializedAdditionalData().getSenderTypeSystemVersion());
        b2BScenarioObjectData.setSenderPayloadArchived(b2bScenarioTrackedObject.getDeserializedAdditionalData().isSenderPayloadArchived());
        b2BScenarioObjectData.setReceiverSystemPurpose(b2bScenarioTrackedObject.getDeserializedAdditionalData().getReceiverSystemPurpose());
        b2BScenarioObjectData.setReceiverTypeSystem(b2bScenarioTrackedObject.getDeserializedAdditionalData().getReceiverTypeSystem());
        b2BScenarioObjectData.setReceiverTypeSystemVersion(b2bScenarioTrackedObject.getDeserializedAdditionalData().getReceiverTypeSystemVersion());
        b2BScenarioObjectData.setReceiverPayloadArchived(b2bScenarioTrackedObject.getDeserializedAdditionalData().isReceiverPayloadArchived());

        // Unlike the maps built once in processIntegrationObjects, the agreement, template,
        // partner and company lookups run their own searches for every scenario.
        handleAgreementsAndTheirChildren(b2BScenarioObjectData, b2bScenarioTrackedObject, idToBusinessEntityMap, groupIdToAgreementVersionsMap, batchMode);

        // Issues a search per scenario plus one payload load per matching string parameter.
        handlePartnerDirectoryStringParameters(b2BScenarioObjectData, b2bScenarioTrackedObject, batchMode);

        handleIFlows(b2BScenarioObjectData, b2bScenarioTrackedObject, processDirectSenderUrlToIflowMap);

        handleMags(b2BScenarioObjectData, externalIdToBestIntegrationAdvisoryTrackedObjectMap, magVersionIdToMagUsageMap);

        handleMigs(b2BScenarioObjectData, externalIdToBestIntegrationAdvisoryTrackedObjectMap);

        return b2BScenarioObjectData;
    }

    /**
     * Uses the first not-deleted parent agreement returned; with none, every agreement, template,
     * partner and company field stays null. All later lookups are children of that single
     * agreement.
     */
    private void handleAgreementsAndTheirChildren(B2BScenarioObjectData b2BScenarioObjectData,
                                                  TrackedObject b2bScenarioTrackedObject,
                                                  Map<String, TrackedObject> idToBusinessEntityMap,
                                                  Map<String, List<TrackedObject>> groupIdToAgreementVersionsMap,
                                                  boolean batchMode) {

        List<TrackedObjectShortInfo> agreements = trackedObjectSearchService.getNotDeletedParentObjectsByChildIdAndObjectTypes(
            b2bScenarioTrackedObject.getId(),
            Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT),
            batchMode
        );
        if (agreements.isEmpty()) {
            return;
        }

        TrackedObjectShortInfo agreement = agreements.get(0);
        // The agreement's name is stored as its id, while its displayed name becomes the agreement
        // name.
        b2BScenarioObjectData.setAgreementId(agreement.getName());
        b2BScenarioObjectData.setAgreementName(agreement.getDisplayedName());
        initAgreementVersionFields(b2BScenarioObjectData, agreement, groupIdToAgreementVersionsMap);

        handleAgreementTemplates(b2BScenarioObjectData, agreement, batchMode);
        handleTradingPartners(b2BScenarioObjectData, idToBusinessEntityMap, agreement, batchMode);
        handleCommunicationPartners(b2BScenarioObjectData, idToBusinessEntityMap, agreement, batchMode);
        handleCompanyOrSubsidiary(b2BScenarioObjectData, idToBusinessEntityMap, agreement, batchMode);
    }

    /**
     * Finds the linked agreement version by id inside its group's list and returns before setting
     * anything if it is missing. The latest version is computed over the whole group, the active
     * version may be null, and the occurrence fields describe the linked version itself. Example:
     * a group with versions 1, 2 and 3 linked through version 2 stores occurrence 2 and its notes,
     * while the latest and active fields come from the resolver over all three.
     */
    private void initAgreementVersionFields(B2BScenarioObjectData b2BScenarioObjectData,
                                            TrackedObjectShortInfo agreement,
                                            Map<String, List<TrackedObject>> groupIdToAgreementVersionsMap) {
        // An agreement whose group is not in the map gives an empty list, so no version is found
        // and the method returns early.
        List<TrackedObject> agreementVersions = groupIdToAgreementVersionsMap.getOrDefault(agreement.getGroupId(), Collections.emptyList());
        TrackedObject linkedAgreementVersion = agreementVersions
            .stream()
            .filter(agreementVersion -> agreementVersion.getId().equals(agreement.getId()))
            .findFirst()
            .orElse(null);
        if (linkedAgreementVersion == null) {
            return;
        }
        b2BScenarioObjectData.setAgreementVersionId(linkedAgreementVersion.getExternalVersionId());

        b2BScenarioObjectData.setAgreementLatestVersion(
            AgreementVersionColumnResolver.computeLatestVersion(agreementVersions)
        );
        // Resolved once and reused for both the active version and its external version id, which
        // stay null together.
        TrackedObject activeAgreementVersion = AgreementVersionColumnResolver.resolveActiveVersion(agreementVersions);
        b2BScenarioObjectData.setAgreementActiveVersion(activeAgreementVersion == null ? null : activeAgreementVersion.getVersion());
        b2BScenarioObjectData.setAgreementActiveVersionId(activeAgreementVersion == null ? null : activeAgreementVersion.getExternalVersionId());
        b2BScenarioObjectData.setAgreementLatestVersionOccurrence(linkedAgreementVersion.getVersion());
        b2BScenarioObjectData.setAgreementLatestVersionOccurrenceNotes(linkedAgreementVersion.getDeserializedAdditionalData().getAgreementVersionNotes());
    }

    /**
     * activated is true exactly when resolveActiveVersion finds an active version among the
     * group's non-deleted scenario versions, and the active version id is then taken from it.
     */
    private void initB2bScenarioActivationFields(B2BScenarioObjectData b2BScenarioObjectData,
                                                 TrackedObject b2bScenarioTrackedObject,
                                                 Map<String, List<TrackedObject>> groupIdToB2bScenarioVersionsMap) {
        // A group missing from the map yields an empty list passed to the resolver.
        List<TrackedObject> b2bScenarioVersions = groupIdToB2bScenarioVersionsMap.getOrDefault(b2bScenarioTrackedObject.getGroupId(), Collections.emptyList());
        TrackedObject activeB2bScenarioVersion = AgreementVersionColumnResolver.resolveActiveVersion(b2bScenarioVersions);
        b2BScenarioObjectData.setActivated(activeB2bScenarioVersion != null);
        b2BScenarioObjectData.setB2bScenarioActiveVersionId(activeB2bScenarioVersion == null ? null : activeB2bScenarioVersion.getExternalVersionId());
    }

    /**
     * Takes the first template from a search that keeps the latest object in each group; an empty
     * result leaves every template field null.
     */
    private void handleAgreementTemplates(B2BScenarioObjectData b2BScenarioObjectData,
                                          TrackedObjectShortInfo agreement,
                                          boolean batchMode) {
        List<TrackedObject> agreementTemplates = trackedObjectSearchService.getNotDeletedChildObjectsByIdsAndObjectTypesAndKeepLatestObjectsInEachGroup(
            Collections.singletonList(agreement.getId()),
            Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE),
            batchMode
        );
        if (agreementTemplates.isEmpty()) {
            return;
        }
        TrackedObject agreementTemplate = agreementTemplates.get(0);
        if (agreementTemplate != null) {
            b2BScenarioObjectData.setAgreementTemplateId(agreementTemplate.getExternalId());
            b2BScenarioObjectData.setAgreementTemplateVersionId(agreementTemplate.getExternalVersionId());
            b2BScenarioObjectData.setAgreementTemplateVersion(agreementTemplate.getVersion());
            b2BScenarioObjectData.setAgreementTemplateName(agreementTemplate.getDisplayedName());
        }
    }

    /**
     * Takes the first latest trading partner child of the agreement and resolves it through
     * idToBusinessEntityMap; the partner's name is stored as its id and its country comes from the
     * entity's additional data. A partner missing from the map leaves all three fields null.
     */
    private void handleTradingPartners(B2BScenarioObjectData b2BScenarioObjectData,
                                       Map<String, TrackedObject> idToBusinessEntityMap,
                                       TrackedObjectShortInfo agreement,
                                       boolean batchMode) {
        List<TrackedObjectShortInfo> tradingPartners = trackedObjectSearchService.getLatestNotDeletedChildObjectsByParentIdAndObjectTypes(
            agreement.getId(),
            Collections.singletonList(TrackedObjectType.CLOUD_TRADING_PARTNER),
            batchMode
        );
        if (tradingPartners.isEmpty()) {
            return;
        }
        String tradingPartnerId = tradingPartners.get(0).getId();
        TrackedObject tradingPartnerTrackedObject = idToBusinessEntityMap.get(tradingPartnerId);
        if (tradingPartnerTrackedObject != null) {
            b2BScenarioObjectData.setTradingPartnerId(tradingPartnerTrackedObject.getName());
            b2BScenarioObjectData.setTradingPartnerName(tradingPartnerTrackedObject.getDisplayedName());
            b2BScenarioObjectData.setTradingPartnerCountry(tradingPartnerTrackedObject.getDeserializedAdditionalData().getTpmObjectCountry());
        }
    }

    /**
     * Same pattern as handleTradingPartners, applied to CLOUD_COMMUNICATION_PARTNER children of
     * the agreement.
     */
    private void handleCommunicationPartners(B2BScenarioObjectData b2BScenarioObjectData,
                                             Map<String, TrackedObject> idToBusinessEntityMap,
                                             TrackedObjectShortInfo agreement,
                                             boolean batchMode) {
        List<TrackedObjectShortInfo> communicationPartners = trackedObjectSearchService.getLatestNotDeletedChildObjectsByParentIdAndObjectTypes(
            agreement.getId(),
            Collections.singletonList(TrackedObjectType.CLOUD_COMMUNICATION_PARTNER),
            batchMode
        );
        if (communicationPartners.isEmpty()) {
            return;
        }
        String communicationPartnerId = communicationPartners.get(0).getId();
        TrackedObject communicationPartnerTrackedObject = idToBusinessEntityMap.get(communicationPartnerId);
        if (communicationPartnerTrackedObject != null) {
            b2BScenarioObjectData.setCommunicationPartnerId(communicationPartnerTrackedObject.getName());
            b2BScenarioObjectData.setCommunicationPartnerName(communicationPartnerTrackedObject.getDisplayedName());
            b2BScenarioObjectData.setCommunicationPartnerCountry(communicationPartnerTrackedObject.getDeserializedAdditionalData().getTpmObjectCountry());
        }
    }

    /**
     * Searches company profile and subsidiary children in one call and uses the first result.
     * relatedToSubsidiary is true only for a CLOUD_SUBSIDIARY, false for a company profile and
     * left unset when the id is missing from the map.
     */
    private void handleCompanyOrSubsidiary(B2BScenarioObjectData b2BScenarioObjectData,
                                           Map<String, TrackedObject> idToBusinessEntityMap,
                                           TrackedObjectShortInfo agreement,
                                           boolean batchMode) {
        List<TrackedObjectShortInfo> companyOrSubsidiaries = trackedObjectSearchService.getLatestNotDeletedChildObjectsByParentIdAndObjectTypes(
            agreement.getId(),
            Arrays.asList(CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY),
            batchMode
        );
        if (companyOrSubsidiaries.isEmpty()) {
            return;
        }

        String companyOrSubsidiaryId = companyOrSubsidiaries.get(0).getId();
        TrackedObject companyOrSubsidiaryTrackedObject = idToBusinessEntityMap.get(companyOrSubsidiaryId);
        if (companyOrSubsidiaryTrackedObject != null) {
            b2BScenarioObjectData.setCompanyOrSubsidiaryId(companyOrSubsidiaryTrackedObject.getName());
            b2BScenarioObjectData.setCompanyOrSubsidiaryName(companyOrSubsidiaryTrackedObject.getDisplayedName());
            b2BScenarioObjectData.setCompanyOrSubsidiaryCountry(companyOrSubsidiaryTrackedObject.getDeserializedAdditionalData().getTpmObjectCountry());
            b2BScenarioObjectData.setRelatedToSubsidiary(
                CLOUD_SUBSIDIARY == companyOrSubsidiaryTrackedObject.getObjectType()
            );
        }
    }

    /**
     * Takes the first latest PD_PARTNER child of the scenario, stores its name, then loads its
     * string parameters by name and copies each value into the matching field; with no partner the
     * method returns before any parameter search.
     */
    private void handlePartnerDirectoryStringParameters(B2BScenarioObjectData b2BScenarioObjectData,
                                                        TrackedObject b2bScenarioTrackedObject,
                                                        boolean batchMode) {
        List<TrackedObjectShortInfo> partnerDirectoryTrackedObjects = trackedObjectSearchService.getLatestNotDeletedChildObjectsByParentIdAndObjectTypes(
            b2bScenarioTrackedObject.getId(),
            Collections.singletonList(TrackedObjectType.PD_PARTNER),
            batchMode
        );

        if (partnerDirectoryTrackedObjects.isEmpty()) {
            return;
        }
        TrackedObjectShortInfo partnerDirectoryTrackedObject = partnerDirectoryTrackedObjects.get(0);
        b2BScenarioObjectData.setPdPartner(partnerDirectoryTrackedObject.getName());
        String pdName = partnerDirectoryTrackedObject.getName();

        // Searches with the scenario's own organization and agent; the scenarios were loaded for
        // the syncing agent, so these match it.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(b2bScenarioTrackedObject.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(b2bScenarioTrackedObject.getAgentId());
        // Names follow the form partner, bar, parameter; for partner P the first is
        // "P|AGREEMENT_PLAIN_ID". Parameters absent from the result simply leave their fields
        // null.
        trackedObjectSearchCriteria.setObjectNames(Arrays.asList(
            String.format("%s|AGREEMENT_PLAIN_ID", pdName),
            String.format("%s|SAP_TPM_SND_Sender_ID", pdName),
            String.format("%s|SAP_TPM_SND_Receiver_ID", pdName),
            String.format("%s|SAP_EDI_REC_Sender_ID", pdName),
            String.format("%s|SAP_EDI_REC_Sender_ID_Qualifier", pdName),
            String.format("%s|SAP_EDI_REC_Receiver_ID", pdName),
            String.format("%s|SAP_EDI_REC_Receiver_ID_Qualifier", pdName),
            String.format("%s|SAP_EDI_REC_Message_Type", pdName),
            String.format("%s|SAP_EDI_REC_Document_Standard", pdName),
            String.format("%s|SAP_COM_REC_Adapter_Type", pdName),
            String.format("%s|SAP_EDI_REC_Message_Version", pdName)
        ));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.STRING_PARAMETER));
        // Only alive actual versions are returned, so a deleted parameter does not fill its field.
        trackedObjectSearchCriteria.useAliveActualVersion();
        List<TrackedObject> stringParameterTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // Each parameter's payload is loaded separately by initPayload, which must run before
        // stringifyPayload and getStringifiedPayload.
        for (TrackedObject stringParameterTrackedObject : stringParameterTrackedObjects) {
            String stringParameterName = stringParameterTrackedObject.getName();

            trackedObjectModelInitializationService.initPayload(stringParameterTrackedObject, batchMode);
            stringParameterTrackedObject.getPayloadEntry().stringifyPayload();
            String stringifiedPayload = stringParameterTrackedObject.getPayloadEntry().getStringifiedPayload();

            // The suffixes are all distinct and endsWith checks the whole suffix, so a
            // Sender_ID_Qualifier name reaches only its own branch and not the shorter Sender_ID
            // one.
            if (stringParameterName.endsWith("|AGREEMENT_PLAIN_ID")) {
                // A value the pattern does not match leaves all six fields null; with the default
                // pattern's ^ and $ anchors, find succeeds only when the whole value fits.
                Matcher matcher = this.agreementPlainIdRegex.matcher(stringifiedPayload);
                if (matcher.find()) {
                    b2BScenarioObjectData.setSenderAdapterType(matcher.group("senderAdapterType"));
                    b2BScenarioObjectData.setSenderDocumentStandard(matcher.group("senderDocumentStandard"));
                    b2BScenarioObjectData.setSenderMessageVersion(matcher.group("senderDocumentVersion"));
                    b2BScenarioObjectData.setInitiatorSenderQualifier(matcher.group("initiatorSenderQualifier"));
                    b2BScenarioObjectData.setInitiatorReceiverQualifier(matcher.group("initiatorReceiverQualifier"));
                    // Only six groups are copied; the initiator sender and receiver ids come from
                    // the separate parameters handled in the next two branches.
                    b2BScenarioObjectData.setSenderMessageType(matcher.group("senderMessageType"));
                }
            } else if (stringParameterName.endsWith("|SAP_TPM_SND_Sender_ID")) {
                b2BScenarioObjectData.setInitiatorSenderId(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_TPM_SND_Receiver_ID")) {
                b2BScenarioObjectData.setInitiatorReceiverId(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_EDI_REC_Sender_ID")) {
                b2BScenarioObjectData.setReactorSenderId(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_EDI_REC_Sender_ID_Qualifier")) {
                b2BScenarioObjectData.setReactorSenderQualifier(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_EDI_REC_Receiver_ID")) {
                b2BScenarioObjectData.setReactorReceiverId(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_EDI_REC_Receiver_ID_Qualifier")) {
                b2BScenarioObjectData.setReactorReceiverQualifier(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_EDI_REC_Message_Type")) {
                b2BScenarioObjectData.setReceiverMessageType(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_EDI_REC_Document_Standard")) {
                b2BScenarioObjectData.setReceiverDocumentStandard(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_COM_REC_Adapter_Type")) {
                b2BScenarioObjectData.setReceiverAdapterType(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_EDI_REC_Message_Version")) {
                b2BScenarioObjectData.setReceiverMessageVersion(stringifiedPayload);
            }
        }
    }

    /**
     * Uses two different guids: getMagGuid keys the best-version map for status, version and
     * mapping type, while getObjectGuid keys the MAG usage map. A null MAG, a null guid or a guid
     * missing from its map leaves the related fields unset.
     */
    private void handleMags(B2BScenarioObjectData b2BScenarioObjectData,
                            Map<String, TrackedObject> externalIdToBestIntegrationAdvisoryTrackedObjectMap,
                            Map<String, MagUsage> magVersionIdToMagUsageMap) {
        // Optional turns a missing MAG into a null guid, which each setter helper treats as
        // nothing to set.
        String magGuid = Optional.ofNullable(b2BScenarioObjectData.getMag()).map(MagMetadata::getMagGuid).orElse(null);
        setIntegrationAdvisoryObjectStatusFromAdvisoryMap(
            externalIdToBestIntegrationAdvisoryTrackedObjectMap,
            magGuid,
            b2BScenarioObjectData::setMagNewestDesignStatus
        );

        setIntegrationAdvisoryObjectVersionFromAdvisoryMap(
            externalIdToBestIntegrationAdvisoryTrackedObjectMap,
            magGuid,
            b2BScenarioObjectData::setMagNewestDesignVersion
        );

        String magVersionObjectGuid = Optional.ofNullable(b2BScenarioObjectData.getMag()).map(MagMetadata::getObjectGuid).orElse(null);
        setMagUsageFromAdvisoryMap(
            magVersionIdToMagUsageMap,
            magVersionObjectGuid,
            b2BScenarioObjectData::setMagUsage
        );

        setMagMappingTypeFromAdvisoryMap(
            externalIdToBestIntegrationAdvisoryTrackedObjectMap,
            magGuid,
            b2BScenarioObjectData::setMagMappingType
        );
    }

    /**
     * The sender and receiver MIG each get status and version from the best version under their
     * own MIG guid; either MIG may be null independently of the other.
     */
    private void handleMigs(B2BScenarioObjectData b2BScenarioObjectData,
                            Map<String, TrackedObject> externalIdToBestIntegrationAdvisoryTrackedObjectMap) {
        String senderMigGuid = Optional.ofNullable(b2BScenarioObjectData.getSenderMig()).map(MigMetadata::getMigGuid).orElse(null);
        setIntegrationAdvisoryObjectStatusFromAdvisoryMap(
            externalIdToBestIntegrationAdvisoryTrackedObjectMap,
            senderMigGuid,
            b2BScenarioObjectData::setSenderMigNewestDesignStatus
        );

        setIntegrationAdvisoryObjectVersionFromAdvisoryMap(
            externalIdToBestIntegrationAdvisoryTrackedObjectMap,
            senderMigGuid,
            b2BScenarioObjectData::setSenderMigNewestDesignVersion
        );

        String receiverMigGuid = Optional.ofNullable(b2BScenarioObjectData.getReceiverMig()).map(MigMetadata::getMigGuid).orElse(null);
        setIntegrationAdvisoryObjectStatusFromAdvisoryMap(
            externalIdToBestIntegrationAdvisoryTrackedObjectMap,
            receiverMigGuid,
            b2BScenarioObjectData::setReceiverMigNewestDesignStatus
        );

        setIntegrationAdvisoryObjectVersionFromAdvisoryMap(
            externalIdToBestIntegrationAdvisoryTrackedObjectMap,
            receiverMigGuid,
            b2BScenarioObjectData::setReceiverMigNewestDesignVersion
        );
    }

    /**
     * A null guid or one missing from the map leaves the field unset rather than writing null.
     * Because the status is read from the chosen best version, it is Active whenever any
     * non-deleted version of that object is Active.
     */
    private void setIntegrationAdvisoryObjectStatusFromAdvisoryMap(
        Map<String, TrackedObject> idToIntegrationAdvisoryMap,
        String integrationAdvisoryObjectGuid,
        Consumer<String> integrationAdvisoryStatusSetter
    ) {
        if (integrationAdvisoryObjectGuid == null) {
            return;
        }
        TrackedObject integrationAdvisoryTrackedObject = idToIntegrationAdvisoryMap.get(integrationAdvisoryObjectGuid);
        if (integrationAdvisoryTrackedObject == null) {
            return;
        }
        String integrationAdvisoryStatus = integrationAdvisoryTrackedObject.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus();
        integrationAdvisoryStatusSetter.accept(integrationAdvisoryStatus);
    }

    /**
     * Reads the version of the best version, not the highest revision: with revision 3 in draft
     * and revision 2 Active, the version of revision 2 is stored.
     */
    private void setIntegrationAdvisoryObjectVersionFromAdvisoryMap(
        Map<String, TrackedObject> externalIdToBestIntegrationAdvisoryTrackedObjectMap,
        String integrationAdvisoryObjectGuid,
        Consumer<String> integrationAdvisoryVersionSetter
    ) {
        if (integrationAdvisoryObjectGuid == null) {
            return;
        }
        TrackedObject integrationAdvisoryTrackedObject = externalIdToBestIntegrationAdvisoryTrackedObjectMap.get(integrationAdvisoryObjectGuid);
        if (integrationAdvisoryTrackedObject == null) {
            return;
        }
        String integrationAdvisoryVersion = integrationAdvisoryTrackedObject.getVersion();
        integrationAdvisoryVersionSetter.accept(integrationAdvisoryVersion);
    }

    /**
     * Passes the MagUsage label rather than the enum constant, because the B2B data holds a
     * string.
     */
    private void setMagUsageFromAdvisoryMap(
        Map<String, MagUsage> magVersionIdToMagUsageMap,
        String magVersionObjectGuid,
        Consumer<String> magUsageSetter
    ) {
        if (magVersionObjectGuid == null) {
            return;
        }
        MagUsage magUsage = magVersionIdToMagUsageMap.get(magVersionObjectGuid);
        if (magUsage == null) {
            return;
        }
        magUsageSetter.accept(magUsage.getLabel());
    }

    /**
     * The mapping type also comes from the best version of the MAG, so it matches the version
     * stored by setIntegrationAdvisoryObjectVersionFromAdvisoryMap.
     */
    private void setMagMappingTypeFromAdvisoryMap(
        Map<String, TrackedObject> externalIdToBestIntegrationAdvisoryTrackedObjectMap,
        String magGuid,
        Consumer<String> magMappingTypeSetter
    ) {
        if (magGuid == null) {
            return;
        }
        TrackedObject magAdvisoryTrackedObject = externalIdToBestIntegrationAdvisoryTrackedObjectMap.get(magGuid);
        if (magAdvisoryTrackedObject == null) {
            return;
        }
        magMappingTypeSetter.accept(magAdvisoryTrackedObject.getDeserializedAdditionalData().getMagMappingType());
    }

    /**
     * The three URLs are resolved independently; the main fields use the custom mapping URL, and
     * each null or unknown URL leaves that iflow's four fields unset.
     */
    private void handleIFlows(B2BScenarioObjectData b2BScenarioObjectData,
                              TrackedObject b2bScenarioTrackedObject,
                              Map<String, TrackedObject> processDirectSenderUrlToIflowMap) {
        String customMappingIFlowUrl = b2bScenarioTrackedObject.getDeserializedAdditionalData().getCustomMappingIFlowUrl();
        String preIFlowUrl = b2bScenarioTrackedObject.getDeserializedAdditionalData().getPreIFlowUrl();
        String postIFlowUrl = b2bScenarioTrackedObject.getDeserializedAdditionalData().getPostIFlowUrl();

        setIflowTechnicalName(processDirectSenderUrlToIflowMap, customMappingIFlowUrl, b2BScenarioObjectData::setMainIflowTechnicalName);
        setIflowRuntimeStatus(processDirectSenderUrlToIflowMap, customMappingIFlowUrl, b2BScenarioObjectData::setMainIflowRuntimeStatus);
        setIflowRuntimeVersion(processDirectSenderUrlToIflowMap, customMappingIFlowUrl, b2BScenarioObjectData::setMainIflowRuntimeVersion);
        setIflowDesignVersion(processDirectSenderUrlToIflowMap, customMappingIFlowUrl, b2BScenarioObjectData::setMainIflowDesignVersion);

        setIflowTechnicalName(processDirectSenderUrlToIflowMap, preIFlowUrl, b2BScenarioObjectData::setPreIflowTechnicalName);
        setIflowRuntimeStatus(processDirectSenderUrlToIflowMap, preIFlowUrl, b2BScenarioObjectData::setPreIflowRuntimeStatus);
        setIflowRuntimeVersion(processDirectSenderUrlToIflowMap, preIFlowUrl, b2BScenarioObjectData::setPreIflowRuntimeVersion);
        setIflowDesignVersion(processDirectSenderUrlToIflowMap, preIFlowUrl, b2BScenarioObjectData::setPreIflowDesignVersion);

        setIflowTechnicalName(processDirectSenderUrlToIflowMap, postIFlowUrl, b2BScenarioObjectData::setPostIflowTechnicalName);
        setIflowRuntimeStatus(processDirectSenderUrlToIflowMap, postIFlowUrl, b2BScenarioObjectData::setPostIflowRuntimeStatus);
        setIflowRuntimeVersion(processDirectSenderUrlToIflowMap, postIFlowUrl, b2BScenarioObjectData::setPostIflowRuntimeVersion);
        setIflowDesignVersion(processDirectSenderUrlToIflowMap, postIFlowUrl, b2BScenarioObjectData::setPostIflowDesignVersion);
    }

    /**
     * This and the three setters below share the same null-and-missing guard and differ only in
     * the value they read from the iflow tracked object.
     */
    private void setIflowTechnicalName(Map<String, TrackedObject> processDirectSenderUrlToIflowMap,
                                       String iFlowUrl,
                                       Consumer<String> setter) {
        if (iFlowUrl != null) {
            TrackedObject iflowTrackedObject = processDirectSenderUrlToIflowMap.get(iFlowUrl);
            if (iflowTrackedObject != null) {
                setter.accept(iflowTrackedObject.getName());
            }
        }
    }

    private void setIflowRuntimeStatus(Map<String, TrackedObject> processDirectSenderUrlToIflowMap,
                                       String iFlowUrl,
                                       Consumer<String> setter) {
        if (iFlowUrl != null) {
            TrackedObject iflowTrackedObject = processDirectSenderUrlToIflowMap.get(iFlowUrl);
            if (iflowTrackedObject != null) {
                setter.accept(iflowTrackedObject.getDeserializedAdditionalData().getRuntimeStatus());
            }
        }
    }

    private void setIflowRuntimeVersion(Map<String, TrackedObject> processDirectSenderUrlToIflowMap,
                                        String iFlowUrl,
                                        Consumer<String> setter) {
        if (iFlowUrl != null) {
            TrackedObject iflowTrackedObject = processDirectSenderUrlToIflowMap.get(iFlowUrl);
            if (iflowTrackedObject != null) {
                setter.accept(iflowTrackedObject.getDeserializedAdditionalData().getRuntimeArtifactVersion());
            }
        }
    }

    private void setIflowDesignVersion(Map<String, TrackedObject> processDirectSenderUrlToIflowMap,
                                       String iFlowUrl,
                                       Consumer<String> setter) {
        if (iFlowUrl != null) {
            TrackedObject iflowTrackedObject = processDirectSenderUrlToIflowMap.get(iFlowUrl);
            if (iflowTrackedObject != null) {
                setter.accept(iflowTrackedObject.getVersion());
            }
        }
    }

    /**
     * Uses only the tracked object ids stored in the queued iflow rows; if all three queues are
     * empty, no search runs and an empty list is returned.
     */
    private List<String> getB2bScenarioTrackedObjectIdsRelatedToIFlows(SyncObjectsContainer iflowsContainer) {
        List<String> b2bScenarioTrackedObjectIdsRelatedToIFlows = new ArrayList<>();
        SyncObjectsContainer.SyncObjectsContainerEntry<CpiIntegrationObjectData> integrationFlows = iflowsContainer.getIntegrationFlows();
        if (!integrationFlows.getToInsert().isEmpty() || !integrationFlows.getToUpdate().isEmpty() || !integrationFlows.getToDelete().isEmpty()) {
            List<String> createdOrUpdatedOrDeletedIFlowTrackedObjectIds = new ArrayList<>();
            createdOrUpdatedOrDeletedIFlowTrackedObjectIds.addAll(Utils.getValuesList(
                integrationFlows.getToInsert(),
                cpiIntegrationObjectData -> cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId()
            ));

            createdOrUpdatedOrDeletedIFlowTrackedObjectIds.addAll(Utils.getValuesList(
                integrationFlows.getToUpdate(),
                cpiIntegrationObjectData -> cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId()
            ));

            createdOrUpdatedOrDeletedIFlowTrackedObjectIds.addAll(Utils.getValuesList(
                integrationFlows.getToDelete(),
                cpiIntegrationObjectData -> cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId()
            ));

            // Each changed iflow id maps to its B2B scenario parents; the lists are flattened and
            // deduplicated, so an iflow shared by two scenarios yields both ids once each.
            b2bScenarioTrackedObjectIdsRelatedToIFlows = trackedObjectSearchService
                .getChildIdToParentsMap(createdOrUpdatedOrDeletedIFlowTrackedObjectIds, List.of(CLOUD_B2B_SCENARIO))
                .values()
                .stream()
                .flatMap(Collection::stream)
                .map(GeneralShortInfo::getId)
                .distinct()
                .toList();
        }
        return b2bScenarioTrackedObjectIdsRelatedToIFlows;
    }

    /**
     * Created, updated and deleted agreement ids are widened to their groups and then to every
     * version in those groups before their B2B scenario children are collected. Example: a group
     * with versions v1 and v2 where only v2 changed searches children of both, so scenarios linked
     * to v1 are refreshed too. A null or empty result item gives an empty list.
     */
    private List<String> getB2bScenarioTrackedObjectIdsRelatedToAgreements(CttSynchronizationResultItem agreementResultItem,
                                                                           Agent agent,
                                                                           boolean batchMode) {
        if (agreementResultItem != null &&
            (!agreementResultItem.getCreatedObjectIds().isEmpty() || !agreementResultItem.getUpdatedObjectIds().isEmpty() ||
                !agreementResultItem.getDeletedObjectIds().isEmpty())) {

            List<String> createdOrUpdatedOrDeletedAgreementTrackedObjectIds = new ArrayList<>();
            createdOrUpdatedOrDeletedAgreementTrackedObjectIds.addAll(agreementResultItem.getCreatedObjectIds());
            // Updated ids arrive as pairs and only the right element is used as the tracked object
            // id.
            createdOrUpdatedOrDeletedAgreementTrackedObjectIds.addAll(
                agreementResultItem.getUpdatedObjectIds().stream()
                    .map(Pair::getRight)
                    .toList()
            );
            createdOrUpdatedOrDeletedAgreementTrackedObjectIds.addAll(agreementResultItem.getDeletedObjectIds());

            // A set, so several changed versions of one agreement lead to a single group.
            Set<String> changedAgreementGroupIds = getAgreementGroupIds(createdOrUpdatedOrDeletedAgreementTrackedObjectIds, agent, batchMode);
            List<String> allAgreementVersionTrackedObjectIdsOfChangedGroups = getAllAgreementVersionTrackedObjectIdsByGroupIds(
                changedAgreementGroupIds,
                agent,
                batchMode
            );
            // Here scenarios are children of agreements, the reverse of the iflow, MAG and MIG
            // lookups, which treat scenarios as parents.
            return trackedObjectSearchService
                .getParentIdToChildrenMap(allAgreementVersionTrackedObjectIdsOfChangedGroups, List.of(CLOUD_B2B_SCENARIO), batchMode)
                .values()
                .stream()
                .flatMap(Collection::stream)
                .map(GeneralShortInfo::getId)
                .distinct()
                .toList();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Filters only by organization and ids, with no agent or type filter, and returns the distinct
     * group ids of whatever objects are found.
     */
    private Set<String> getAgreementGroupIds(List<String> agreementTrackedObjectIds,
                                             Agent agent,
                                             boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setTrackedObjectIds(agreementTrackedObjectIds);

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode)
            .stream()
            .map(TrackedObject::getGroupId)
            .collect(Collectors.toSet());
    }

    /**
     * Returns an empty list without searching for an empty set; the search sets no deleted filter,
     * so deleted agreement versions in the groups are included.
     */
    private List<String> getAllAgreementVersionTrackedObjectIdsByGroupIds(Set<String> groupIds,
                                                                          Agent agent,
                                                                          boolean batchMode) {
        if (groupIds.isEmpty()) {
            return Collections.emptyList();
        }
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT));
        trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(groupIds));

        return Utils.getValuesList(
            trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode),
            AbstractEntity::getId
        );
    }

    /**
     * A null or fully empty result item gives an empty list. Otherwise created ids, the right
     * element of each updated pair and deleted ids are collected and mapped to their
     * CLOUD_B2B_SCENARIO parents, deduplicated across all of them.
     */
    private List<String> getB2bScenarioTrackedObjectIdsRelatedToIntegrationAdvisoryObjects(CttSynchronizationResultItem
                                                                                               integrationAdvisoryObjectResultItem) {
        List<String> b2bScenarioTrackedObjectIdsRelatedTointegrationAdvisoryObjects = new ArrayList<>();
        if (integrationAdvisoryObjectResultItem != null && (!integrationAdvisoryObjectResultItem.getCreatedObjectIds().isEmpty() ||
            !integrationAdvisoryObjectResultItem.getUpdatedObjectIds().isEmpty() || !integrationAdvisoryObjectResultItem.getDeletedObjectIds().isEmpty())) {
            List<String> createdOrUpdatedOrDeletedMigOrMagTrackedObjectIds = new ArrayList<>();
            createdOrUpdatedOrDeletedMigOrMagTrackedObjectIds.addAll(integrationAdvisoryObjectResultItem.getCreatedObjectIds());
            createdOrUpdatedOrDeletedMigOrMagTrackedObjectIds.addAll(
                integrationAdvisoryObjectResultItem.getUpdatedObjectIds()
                    .stream()
                    .map(Pair::getRight)
                    .toList()
            );
            createdOrUpdatedOrDeletedMigOrMagTrackedObjectIds.addAll(integrationAdvisoryObjectResultItem.getDeletedObjectIds());

            b2bScenarioTrackedObjectIdsRelatedTointegrationAdvisoryObjects = trackedObjectSearchService
                .getChildIdToParentsMap(createdOrUpdatedOrDeletedMigOrMagTrackedObjectIds, List.of(CLOUD_B2B_SCENARIO))
                .values()
                .stream()
                .flatMap(Collection::stream)
                .map(GeneralShortInfo::getId)
                .distinct()
                .toList();
        }
        return b2bScenarioTrackedObjectIdsRelatedTointegrationAdvisoryObjects;
    }

    /**
     * For each external id, picks the Active version with the highest revision, or the highest
     * revision when none is Active. Example: revisions 3 Draft, 2 Active and 1 Active give
     * revision 2; revisions 3 Draft and 2 Draft give revision 3.
     */
    private Map<String, TrackedObject> buildExternalIdToBestIntegrationAdvisoryTrackedObjectMap(Map<String, List<TrackedObject>> externalIdToIntegrationAdvisoryVersionsMap) {
        Map<String, TrackedObject> externalIdToBestIntegrationAdvisoryTrackedObjectMap = new HashMap<>();
        for (Map.Entry<String, List<TrackedObject>> entry : externalIdToIntegrationAdvisoryVersionsMap.entrySet()) {
            List<TrackedObject> integrationAdvisoryTrackedObjectVersions = entry.getValue();
            // Sorts in place, so the lists in the versions map stay in descending revision order
            // afterwards; buildMagVersionIdToMagUsageMap reads the same lists but does not depend
            // on their order.
            integrationAdvisoryTrackedObjectVersions.sort(Comparator.comparingInt(TrackedObject::getRevision).reversed());

            // prefer the newest active version, otherwise take the newest one
            TrackedObject selectedIntegrationAdvisoryTrackedObjectVersion = null;
            for (TrackedObject integrationAdvisoryTrackedObjectVersion : integrationAdvisoryTrackedObjectVersions) {
                // The comparison is case-sensitive against "Active", and a null status never
                // matches.
                if ("Active".equals(integrationAdvisoryTrackedObjectVersion.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus())) {
                    selectedIntegrationAdvisoryTrackedObjectVersion = integrationAdvisoryTrackedObjectVersion;
                    break;
                }
            }
            if (selectedIntegrationAdvisoryTrackedObjectVersion == null) {
                // After the sort, getFirst is the version with the highest revision.
                selectedIntegrationAdvisoryTrackedObjectVersion = integrationAdvisoryTrackedObjectVersions.getFirst();
            }

            externalIdToBestIntegrationAdvisoryTrackedObjectMap.put(entry.getKey(), selectedIntegrationAdvisoryTrackedObjectVersion);
        }

        return externalIdToBestIntegrationAdvisoryTrackedObjectMap;
    }

    /**
     * Maps each non-deleted CLOUD_MAG version's external version id to its base MAG version id,
     * using CustomCollectors.toMapOfNullables for the values, then lets MagUsage.classifyAll turn
     * that map into a usage per version id, which handleMags looks up by the MAG's object guid.
     */
    private Map<String, MagUsage> buildMagVersionIdToMagUsageMap(Map<String, List<TrackedObject>> externalIdToIntegrationAdvisoryVersionsMap) {
        Map<String, String> magVersionIdToBaseMagVersionIdMap = externalIdToIntegrationAdvisoryVersionsMap.values()
                .stream()
                .flatMap(Collection::stream)
                .filter(integrationAdvisoryTrackedObject -> integrationAdvisoryTrackedObject.getObjectType() == TrackedObjectType.CLOUD_MAG)
                .collect(CustomCollectors.toMapOfNullables(
                        TrackedObject::getExternalVersionId,
                        integrationAdvisoryTrackedObject -> integrationAdvisoryTrackedObject.getDeserializedAdditionalData().getBaseMagVersionId()
                ));

        return MagUsage.classifyAll(magVersionIdToBaseMagVersionIdMap);
    }
}
