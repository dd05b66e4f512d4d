/*
 * Rebuilds parent-to-child links among the cloud TPM tracked objects of one agent after a
 * synchronization run. The entry point takes one of two paths, and both skip CLOUD_MIG. A forced
 * rebuild reloads every current object of each synchronized cloud TPM type. An incremental pass
 * covers only the objects the run created, versioned or found effectively equal. Both paths first
 * delete the outgoing links of the objects being relinked, then resolve each object's linked names
 * and version ids through lookup maps, link B2B scenarios to iflows by sender URL, and link
 * agreement version rows to B2B scenarios. One set of the links written in the run is passed to
 * every helper so that no link is written twice within a run.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.cpi;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.CpiEndpointService;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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
 * Keeps no per-run state in fields; each run builds its own processed-links set and iflow map and
 * passes them down through the helpers.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CloudTpmTrackedObjectsLinkingService {

    /**
     * Performs every read and write of tracked objects and of their links.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Supplies the map from process-direct sender URL to iflow that is used to resolve B2B
     * scenario iflow references.
     */
    private final CpiEndpointService cpiEndpointService;

    /**
     * Spring runs the whole pass in one transaction, so the link deletions and the new links
     * commit together.
     */
    @Transactional
    public void buildLinksBetweenTpmTrackedObjects(CttSynchronizationResult synchronizationResult, Agent agent) {
        log.debug("#buildLinksBetweenTpmTrackedObjects: start linking tpm objects, agent={}", agent);
        // Every DAO call of the run receives batchMode true; this class only passes the flag
        // through.
        boolean batchMode = true;
        // A forced rebuild ignores which ids changed and relinks every current object of each
        // synchronized type. Otherwise only the run's changed objects are relinked.
        if (synchronizationResult.isRebuildLinksForcefully()) {
            updateLinksBetweenAllLatestObjects(synchronizationResult, agent, batchMode);
        } else {
            updateChangedTrackedObjectsLinks(synchronizationResult, agent, batchMode);
        }
    }

    /**
     * Rebuilds the links of all latest cloud TPM tracked objects of the agent and, if agreements
     * were synchronized, links all agreement version rows to their B2B scenarios.
     */
    private void updateLinksBetweenAllLatestObjects(CttSynchronizationResult synchronizationResult, Agent agent, boolean batchMode) {
        // Shared by all object types in this run, so a link reached while processing two types is
        // written only once.
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();

        // Loaded once and reused for the custom-mapping, pre- and post-processing iflow URLs of
        // every B2B scenario in the run.
        Map<String, TrackedObject> iflowSenderUrlToIflow = cpiEndpointService.getProcessDirectSenderUrlToIflowMap(agent, batchMode);

        for (Map.Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            // Types outside the cloud TPM registry never get links here.
            if (!resultItem.getObjectType().registryType().isCloudTpm()) {
                log.debug("linking was skipped for objectType {}", objectType);
                continue;
            }
            // CLOUD_MIG objects are skipped on both paths.
            if (resultItem.getObjectType() == TrackedObjectType.CLOUD_MIG) {
                continue;
            }
            // Loads the agent's non-deleted objects of this type;
            // getAllTrackedObjectsByAgentIdAndType decides whether only last objects or every
            // version row is returned.
            List<TrackedObject> latestTrackedObjects = getAllTrackedObjectsByAgentIdAndType(agent, resultItem.getObjectType(), batchMode);
            List<String> parentIds = latestTrackedObjects.stream().map(AbstractEntity::getId).toList();
            // Deletes only links in which these objects are parents, before relinking, so
            // references that no longer resolve do not survive. Links that point to these objects
            // as children are kept.
            unlinkAllRelatedObjectsByParentIds(parentIds, batchMode);
            linkTrackedObjects(latestTrackedObjects, processedTrackedObjectLinks, iflowSenderUrlToIflow, agent, batchMode);
        }

        // Agreement-to-scenario linking runs only when agreements are in the result. It then uses
        // every agreement version row of the agent, not only the changed ones.
        if (synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CLOUD_AGREEMENT) != null) {
            List<TrackedObject> allAgreementVersionRows = getAllTrackedObjectsByAgentIdAndType(agent, TrackedObjectType.CLOUD_AGREEMENT, batchMode);
            linkAgreementVersionsToB2BScenarios(allAgreementVersionRows, agent, processedTrackedObjectLinks, batchMode);
        }
        log.debug("{} were totally processed", processedTrackedObjectLinks.size());
    }

    private void unlinkAllRelatedObjectsByParentIds(List<String> parentIds, boolean batchMode) {
        trackedObjectDao.deleteTrackedObjectLinksByParentIds(parentIds, batchMode);
    }

    /**
     * Incremental path: relinks only changed objects, then moves links from unchanged parents onto
     * the new versions of their changed children, and finally links the changed agreement rows to
     * scenarios.
     */
    private void updateChangedTrackedObjectsLinks(CttSynchronizationResult synchronizationResult, Agent agent, boolean batchMode) {
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();
        List<TrackedObject> allChangedTrackedObjects = new ArrayList<>();

        Map<String, TrackedObject> iflowSenderUrlToIflow = cpiEndpointService.getProcessDirectSenderUrlToIflowMap(agent, batchMode);

        for (Map.Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            if (!resultItem.getObjectType().registryType().isCloudTpm() || resultItem.getObjectType() == TrackedObjectType.CLOUD_MIG) {
                continue;
            }
            // An object counts as changed if it was created, got a new version, or was found
            // effectively equal. For example, 2 created, 1 new version and 0 equal ids give 3 ids
            // to relink.
            List<String> trackedObjectIds = new ArrayList<>(resultItem.getCreatedObjectIds());
            trackedObjectIds.addAll(resultItem.getNewVersionIds());
            trackedObjectIds.addAll(resultItem.getEffectivelyEqualObjectIds());
            if (trackedObjectIds.isEmpty()) {
                log.debug("linking was skipped for objectType {}", objectType);
                continue;
            }
            log.debug("{} objects of type {} were created or updated", trackedObjectIds.size(), objectType);
            // Fetched by id within the agent's organization.
            List<TrackedObject> changedTrackedObjects = getTrackedObjectsByIds(trackedObjectIds, agent.getOrganizationId(), batchMode);
            if (CollectionUtils.isEmpty(changedTrackedObjects)) {
                log.debug("no changed tpm objects were fetched, agent={}", agent);
                return;
            }
            // Unlinking uses the requested ids, not the ids of the fetched rows.
            unlinkAllRelatedObjectsByParentIds(trackedObjectIds, batchMode);
            // Collected across all types, because the two follow-up steps below need the changed
            // objects of every type at once.
            allChangedTrackedObjects.addAll(changedTrackedObjects);
            linkTrackedObjects(changedTrackedObjects, processedTrackedObjectLinks, iflowSenderUrlToIflow, agent, batchMode);
        }
        // Must run after every type has been relinked, because it consults
        // processedTrackedObjectLinks to avoid rewriting links created above.
        updateLinksBetweenChangedChildrenAndNotChangedParents(allChangedTrackedObjects, processedTrackedObjectLinks, agent, batchMode);

        // Only agreement rows changed in this run are passed on;
        // linkAgreementVersionsToB2BScenarios loads every scenario of the agent itself.
        List<TrackedObject> changedAgreementVersionRows = allChangedTrackedObjects.stream()
            .filter(trackedObject -> trackedObject.getObjectType() == TrackedObjectType.CLOUD_AGREEMENT)
            .toList();
        linkAgreementVersionsToB2BScenarios(changedAgreementVersionRows, agent, processedTrackedObjectLinks, batchMode);

        log.debug("linked objects ={}", processedTrackedObjectLinks.size());
    }

    /**
     * Creates links from each object to the objects its additional data names. A name match among
     * non-versioned objects is tried first, then a version-id match among versioned ones. B2B
     * scenarios also get links to the iflows behind their three URL fields. The object is always
     * the parent and the linked object the child.
     */
    private void linkTrackedObjects(List<TrackedObject> trackedObjects,
                                    Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                    Map<String, TrackedObject> iflowSenderUrlToIflow,
                                    Agent agent, boolean batchMode) {
        // Both lookup maps are built once for the whole list, so the loop below runs no queries of
        // its own.
        Map<String, TrackedObject> linkedTpmObjectsExcludingVersionedObjects = findTrackedObjectsExcludingVersionedObjects(trackedObjects, agent);
        Map<String, TrackedObject> versionedLinkedTrackedObjects = findVersionedLinkedTrackedObjects(trackedObjects, agent);
        // fetching existing links of B2B scenarios, if any
        Set<TrackedObjectToTrackedObjectLink> existentB2bScenarioTrackedObjectLinks = new HashSet<>(trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(
            trackedObjects.stream()
                .filter(trackedObject -> trackedObject.getObjectType() == TrackedObjectType.CLOUD_B2B_SCENARIO)
                .map(AbstractEntity::getId)
                .toList(),
            batchMode
        ));
        // Each object's linked names are resolved on their own; one that matches nothing is
        // silently dropped.
        for (TrackedObject trackedObject : trackedObjects) {
            for (TrackedObject.AdditionalData.LinkToTrackedObjectByName linkedTrackedObjectName : trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames()) {
                // A name match takes priority. When it is found, the version-id lookup is skipped
                // through continue.
                TrackedObject linkedTrackedObject = linkedTpmObjectsExcludingVersionedObjects.get(linkedTrackedObjectName.getName());
                if (Optional.ofNullable(linkedTrackedObject).isPresent()) {
                    addLinkToTrackedObject(trackedObject, linkedTrackedObject, processedTrackedObjectLinks, batchMode);
                    continue;
                }
                // The version-id fallback applies only when the reference carries a non-blank
                // version id and declares a versioned TPM type.
                if (StringUtils.isNotBlank(linkedTrackedObjectName.getVersionId()) && TrackedObjectType.isVersionedTpmObject(linkedTrackedObjectName.getObjectType())) {
                    TrackedObject versionedLinkedTrackedObject = versionedLinkedTrackedObjects.get(linkedTrackedObjectName.getVersionId());
                    if (Optional.ofNullable(versionedLinkedTrackedObject).isPresent()) {
                        addLinkToTrackedObject(trackedObject, versionedLinkedTrackedObject, processedTrackedObjectLinks, batchMode);
                    }
                }
            }
            // The three iflow URLs are checked independently, so a scenario can link to up to
            // three iflows. A URL with no iflow in the sender-URL map adds no link.
            if (trackedObject.getObjectType() == TrackedObjectType.CLOUD_B2B_SCENARIO) {
                if (trackedObject.getDeserializedAdditionalData().getCustomMappingIFlowUrl() != null) {
                    TrackedObject iflow = iflowSenderUrlToIflow.get(trackedObject.getDeserializedAdditionalData().getCustomMappingIFlowUrl());
                    if (Optional.ofNullable(iflow).isPresent()) {
                        // Uses the variant that also checks the scenario's links already stored in
                        // the database, not only the links written in this run.
                        addLinkToTrackedObjectIfNotExist(trackedObject, iflow, processedTrackedObjectLinks, existentB2bScenarioTrackedObjectLinks, batchMode);
                    }
                }
                if (trackedObject.getDeserializedAdditionalData().getPreIFlowUrl() != null) {
                    TrackedObject iflow = iflowSenderUrlToIflow.get(trackedObject.getDeserializedAdditionalData().getPreIFlowUrl());
                    if (Optional.ofNullable(iflow).isPresent()) {
                        addLinkToTrackedObjectIfNotExist(trackedObject, iflow, processedTrackedObjectLinks, existentB2bScenarioTrackedObjectLinks, batchMode);
                    }
                }
                if (trackedObject.getDeserializedAdditionalData().getPostIFlowUrl() != null) {
                    TrackedObject iflow = iflowSenderUrlToIflow.get(trackedObject.getDeserializedAdditionalData().getPostIFlowUrl());
                    if (Optional.ofNullable(iflow).isPresent()) {
                        addLinkToTrackedObjectIfNotExist(trackedObject, iflow, processedTrackedObjectLinks, existentB2bScenarioTrackedObjectLinks, batchMode);
                    }
                }
            }
        }
    }

    /**
     * Moves links from unchanged parents onto new child versions. For example, if unchanged parent
     * P linked to child version V1, and changed object V2 has previousVersionId V1, and P is still
     * the alive actual version, then P→V2 is written. Versioned TPM types are left out of the
     * previous-version map.
     */
    private void updateLinksBetweenChangedChildrenAndNotChangedParents(List<TrackedObject> allChangedTrackedObjects,
                                                                       Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                                       Agent agent, boolean batchMode) {
        int linksCounter = 0;
        // Collectors.toMap without a merge function throws IllegalStateException if two changed
        // objects share one previousVersionId.
        Map<String, TrackedObject> previousVersionIdToChangedTrackedObjectMap = allChangedTrackedObjects.stream()
            .filter(trackedObject -> !TrackedObjectType.isVersionedTpmObject(trackedObject.getObjectType()))
            .filter(resource -> resource.getPreviousVersionId() != null)
            .collect(Collectors.toMap(TrackedObject::getPreviousVersionId, Function.identity()));
        List<String> previousVersionIds = new ArrayList<>(previousVersionIdToChangedTrackedObjectMap.keySet());
        // These links are the candidates to copy: links whose child is a superseded version.
        List<TrackedObjectToTrackedObjectLink> linksRelatedToPreviousVersions = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(previousVersionIds, batchMode);
        // Used to skip a link that already points at the new version in storage.
        List<TrackedObjectToTrackedObjectLink> linksRelatedToCurrentVersions = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(Utils.getValuesList(allChangedTrackedObjects, AbstractEntity::getId), batchMode);
        // Only parents that are still the alive actual version of the agent qualify; links from
        // outdated parents are not carried over.
        List<String> latestParentObjectIds = getLatestParentObjectIds(agent, batchMode, linksRelatedToPreviousVersions);

        for (TrackedObjectToTrackedObjectLink link : linksRelatedToPreviousVersions) {
            if (!latestParentObjectIds.contains(link.getParentId())) {
                continue;
            }

            // Keeps the parent and replaces the old child id with the id of the changed object
            // that superseded it.
            TrackedObjectToTrackedObjectLink trackedObjectToResourceLink = new TrackedObjectToTrackedObjectLink(link.getParentId(), previousVersionIdToChangedTrackedObjectMap.get(link.getChildId()).getId());
            // A link is written only if this run has not written it yet and it is not already
            // stored for the current children.
            if (!processedTrackedObjectLinks.contains(trackedObjectToResourceLink) && !linksRelatedToCurrentVersions.contains(trackedObjectToResourceLink)) {
                processedTrackedObjectLinks.add(trackedObjectToResourceLink);
                trackedObjectDao.addLinkToTrackedObject(trackedObjectToResourceLink, batchMode);
                linksCounter++;
            }
        }
        log.debug("{} links were created between changed children and not changed parents", linksCounter);
    }

    /**
     * Searches by explicit ids within one organization, without agent, type or deletion filters.
     */
    private List<TrackedObject> getTrackedObjectsByIds(List<String> trackedObjectIds, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Returns the agent's non-deleted cloud TPM objects of exactly one type.
     */
    private List<TrackedObject> getAllTrackedObjectsByAgentIdAndType(Agent agent, TrackedObjectType trackedObjectType, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        // versioned TPM object types keep one row per version, so the last-version filter is skipped for them
        trackedObjectSearchCriteria.setIsLastObjects(!TrackedObjectType.isVersionedTpmObject(trackedObjectType));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(trackedObjectType));
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Filters the parents of the given links down to those that are alive actual versions for the
     * agent, returning their ids.
     */
    private List<String> getLatestParentObjectIds(Agent agent, boolean batchMode, List<TrackedObjectToTrackedObjectLink> linksRelatedToPreviousVersions) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .trackedObjectIds(Utils.getValuesList(linksRelatedToPreviousVersions, TrackedObjectToTrackedObjectLink::getParentId))
            .useAliveActualVersion()
            .build();

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode).stream()
            .map(AbstractEntity::getId)
            .toList();
    }

    /**
     * Links every CLOUD_AGREEMENT version row to the CLOUD_B2B_SCENARIO whose
     * additionalData.cloudAgreementVersionId matches the row's externalVersionId.
     */
    private void linkAgreementVersionsToB2BScenarios(List<TrackedObject> agreementVersionRows,
                                                     Agent agent,
                                                     Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                     boolean batchMode) {
        // Keys agreement rows by externalVersionId. When two rows share a key, the first one met
        // is kept and a warning is logged, so the collect never throws on duplicates.
        Map<String, TrackedObject> externalVersionIdToAgreement = agreementVersionRows.stream()
            .collect(Collectors.toMap(
                TrackedObject::getExternalVersionId,
                Function.identity(),
                (firstAgreementVersion, duplicateAgreementVersion) -> {
                    log.warn("Two agreement version rows share externalVersionId={}; keeping {} and dropping {}",
                        firstAgreementVersion.getExternalVersionId(),
                        firstAgreementVersion.getId(),
                        duplicateAgreementVersion.getId());
                    return firstAgreementVersion;
                }
            ));
        // With no agreement rows, the scenario query is skipped entirely.
        if (externalVersionIdToAgreement.isEmpty()) {
            return;
        }
        // Every scenario of the agent is checked, whether or not it changed in this run.
        List<TrackedObject> scenarioRows = getAllTrackedObjectsByAgentIdAndType(agent, TrackedObjectType.CLOUD_B2B_SCENARIO, batchMode);
        int linksCounter = 0;
        for (TrackedObject scenarioRow : scenarioRows) {
            // Scenarios with no agreement version id get no agreement link.
            String cloudAgreementVersionId = scenarioRow.getDeserializedAdditionalData().getCloudAgreementVersionId();
            if (cloudAgreementVersionId == null) {
                continue;
            }
            TrackedObject agreementVersionRow = externalVersionIdToAgreement.get(cloudAgreementVersionId);
            if (agreementVersionRow != null) {
                // The agreement row becomes the parent and the scenario the child, the reverse of
                // the scenario-to-iflow direction.
                addLinkToTrackedObject(agreementVersionRow, scenarioRow, processedTrackedObjectLinks, batchMode);
                linksCounter++;
            }
        }
        log.debug("{} agreement-version -> B2B-scenario links were created", linksCounter);
    }

    /**
     * Writes the link unless this run already wrote it. It does not consult links stored before
     * the run, which the callers delete beforehand.
     */
    private void addLinkToTrackedObject(TrackedObject trackedObject, TrackedObject linkedTrackedObject, Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks, boolean batchMode) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = createTrackedObjectToTrackedObjectLink(trackedObject.getId(), linkedTrackedObject.getId());
        if (processedTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
            return;
        }
        // Written to the DAO first, then recorded, so a failing write is not marked as processed.
        trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
        processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
    }

    /**
     * Same as addLinkToTrackedObject, but it also skips links present in the given set of stored
     * scenario links.
     */
    private void addLinkToTrackedObjectIfNotExist(TrackedObject trackedObject,
                                                  TrackedObject linkedTrackedObject,
                                                  Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                  Set<TrackedObjectToTrackedObjectLink> existentB2bScenarioTrackedObjectLinks,
                                                  boolean batchMode) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = createTrackedObjectToTrackedObjectLink(trackedObject.getId(), linkedTrackedObject.getId());
        if (existentB2bScenarioTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink) || processedTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
            return;
        }
        trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
        processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
    }

    /**
     * Collects every linked name of every object, duplicates included, as the name filter for the
     * non-versioned lookup.
     */
    private List<String> extractLinkedTrackedObjectNames(List<TrackedObject> trackedObjects) {
        return trackedObjects.stream()
            .flatMap(trackedObject -> trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames().stream())
            .map(TrackedObject.AdditionalData.LinkToTrackedObjectByName::getName)
            .collect(Collectors.toList());
    }

    /**
     * Version ids go out as they are, including blank or null ones; the loop ignores blank ones
     * only when it resolves references.
     */
    private List<String> extractLinkedVersionIds(List<TrackedObject> trackedObjects) {
        return trackedObjects.stream()
            .flatMap(trackedObject -> trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames().stream())
            .map(TrackedObject.AdditionalData.LinkToTrackedObjectByName::getVersionId)
            .collect(Collectors.toList());
    }

    /**
     * Maps name to the alive actual non-versioned object of the agent, searching both the cloud
     * TPM and partner directory registries.
     */
    private Map<String, TrackedObject> findTrackedObjectsExcludingVersionedObjects(List<TrackedObject> trackedObjects, Agent agent) {
        List<String> linkedTrackedObjectNames = extractLinkedTrackedObjectNames(trackedObjects);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.useAliveActualVersion();
        // Versioned types are excluded here because they are resolved by external version id
        // instead.
        trackedObjectSearchCriteria.setExcludedTrackedObjectTypes(TrackedObjectType.getVersionedTpmObjectTypes());
        trackedObjectSearchCriteria.setRegistryTypes(Arrays.asList(RegistryType.CLOUD_TPM, RegistryType.PARTNER_DIRECTORY));
        trackedObjectSearchCriteria.setObjectNames(linkedTrackedObjectNames);
        // Uses the search overload without batchMode. Collectors.toMap throws
        // IllegalStateException if two matching objects share a name.
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria).stream()
            .collect(Collectors.toMap(TrackedObject::getName, Function.identity()));
    }

    /**
     * Maps external version id to a non-deleted versioned cloud TPM row of the agent, one row for
     * each referenced version.
     */
    private Map<String, TrackedObject> findVersionedLinkedTrackedObjects(List<TrackedObject> trackedObjects, Agent agent) {
        List<String> linkedVersionIds = extractLinkedVersionIds(trackedObjects);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getVersionedTpmObjectTypes());
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        trackedObjectSearchCriteria.setExternalVersionIds(linkedVersionIds);
        // Collectors.toMap throws IllegalStateException if two rows share an external version id.
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria).stream()
            .collect(Collectors.toMap(TrackedObject::getExternalVersionId, Function.identity()));
    }

    /**
     * The first id becomes the parent and the second the child, and the creation date is set to
     * the current time.
     */
    private TrackedObjectToTrackedObjectLink createTrackedObjectToTrackedObjectLink(String parentId, String linkId) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink();
        trackedObjectToTrackedObjectLink.setParentId(parentId);
        trackedObjectToTrackedObjectLink.setCreationDate(new Date());
        trackedObjectToTrackedObjectLink.setChildId(linkId);
        return trackedObjectToTrackedObjectLink;
    }
}
