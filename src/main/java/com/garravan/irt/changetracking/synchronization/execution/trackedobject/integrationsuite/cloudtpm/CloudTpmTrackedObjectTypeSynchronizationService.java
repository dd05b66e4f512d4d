/*
 * Compares an agent's cloud TPM objects with the last tracked objects stored for them and turns
 * each into an ObjectVersionsPair marked created, updated, deleted or undefined, or left at the
 * pair's default type. prepareTpmObjectsForSync loads the stored latest versions into a map,
 * fetches remote metadata through the retriever, and then sends agreements through version-group
 * reduction and every other type through processTpmObjectsForSync. The map is shared mutable
 * state: buildObjectVersionsPair removes each stored entry it matches, so setTypeObjectIsDeleted
 * must run after pairing and only sees stored objects with no remote counterpart. When a filter
 * with cloud TPM objects is present, references carried by remote objects are added to the
 * caller's set.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.commons.Utils;
import com.garravan.integration.tpm.entity.AgreementMetadata;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObject;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.retriever.CloudTpmRetriever;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.VersionComparator;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose two final collaborators are injected through the Lombok-generated constructor;
 * it has no other fields, so calls share only the data they are passed.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CloudTpmTrackedObjectTypeSynchronizationService {

    /**
     * Used for three lookups: latest stored versions of one type, all stored versions of unchanged
     * agreement groups, and whole version groups when checking deletions.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Supplies the remote TPM metadata for one object type, passed the filter's names and the
     * agent.
     */
    private final CloudTpmRetriever cloudTpmRetriever;

    /**
     * Entry point for one object type. The filter may be null, which means no name narrowing and
     * no skipping; the reference set is owned by the caller and may be added to.
     */
    public List<ObjectVersionsPair> prepareTpmObjectsForSync(Agent agent,
                                                             TrackedObjectType trackedObjectType,
                                                             CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter,
                                                             Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized) {
        log.debug(
                "#prepareTpmObjectsForSync: agent={}, trackedObjectType={}, cpiTrackedObjectsSynchronizationFilter={}, "
                    + "tpmObjectReferencesThatShouldBeSynchronized={}",
            agent, trackedObjectType, cpiTrackedObjectsSynchronizationFilter, tpmObjectReferencesThatShouldBeSynchronized
        );
        // Names are only taken from the filter when it holds cloud TPM objects; otherwise an empty
        // set goes to both the stored-version search and the retriever.
        boolean hasCloudTpmObjectsInFilter = hasCloudTpmObjectsInFilter(cpiTrackedObjectsSynchronizationFilter);

        Set<String> filteredObjectNames = hasCloudTpmObjectsInFilter
            ? cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(trackedObjectType)
            : Collections.emptySet();

        // Skipping here avoids both the database search and the remote fetch;
        // processTpmObjectsForSync repeats the check because it is also public and reached from
        // the agreement path.
        if (hasCloudTpmObjectsInFilter && isSkipSynchronization(trackedObjectType, cpiTrackedObjectsSynchronizationFilter)) {
            return Collections.emptyList();
        }

        // createTrackedObjectSearchCriteria sets the last-objects flag, so this loads the latest
        // stored rows of the type for this agent and organization.
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(
            createTrackedObjectSearchCriteria(trackedObjectType, filteredObjectNames, agent), false
        );

        // The key chosen here must match the key buildObjectVersionsPair looks up: correlation
        // external id for integration advisory types, name for the rest. A mismatch would report
        // every remote object as created and every stored one as deleted.
        Map<String, TrackedObject> lastRegisteredVersionsMap = TrackedObjectType.isIntegrationAdvisoryObject(trackedObjectType)
            ? buildIntegrationAdvisoryMap(lastRegisteredVersions)
            : buildLastRegisteredVersionsMap(lastRegisteredVersions);

        List<TpmObjectMetadata> tpmObjectsMetadataList = cloudTpmRetriever.retrieveTpmObjectsPerType(trackedObjectType, filteredObjectNames, agent);
        log.debug("fetched tpmObjectsMetadataList: tpmObjectsMetadataList size = {}, objectType = {}, agent = {}", tpmObjectsMetadataList.size(), trackedObjectType, agent);

        // Agreements arrive as many versions per group and are reduced to one representative per
        // group before the shared processing.
        if (trackedObjectType == TrackedObjectType.CLOUD_AGREEMENT) {
            return prepareAgreementsForSync(
                agent, tpmObjectsMetadataList, lastRegisteredVersionsMap,
                cpiTrackedObjectsSynchronizationFilter, tpmObjectReferencesThatShouldBeSynchronized
            );
        } else {
            return processTpmObjectsForSync(
                agent, tpmObjectsMetadataList, lastRegisteredVersionsMap,
                trackedObjectType, cpiTrackedObjectsSynchronizationFilter, tpmObjectReferencesThatShouldBeSynchronized
            );
        }
    }

    /**
     * Classifies remote metadata against the stored map and appends deletion pairs. The map passed
     * in is consumed: matched entries and already-synchronized names are removed from it.
     */
    public List<ObjectVersionsPair> processTpmObjectsForSync(Agent agent,
                                                             List<TpmObjectMetadata> tpmObjectsMetadataList,
                                                             Map<String, TrackedObject> lastRegisteredVersionsMap,
                                                             TrackedObjectType trackedObjectType,
                                                             CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter,
                                                             Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized) {
        // Trimming and reference collection only happen for filtered runs; an unfiltered run pairs
        // everything it was given.
        if (hasCloudTpmObjectsInFilter(cpiTrackedObjectsSynchronizationFilter)) {
            // B2B scenarios bypass the skip check and the already-synchronized trimming, but still
            // collect their references.
            if (TrackedObjectType.CLOUD_B2B_SCENARIO.equals(trackedObjectType)) {
                return processB2BScenarioObjectsForSync(agent, tpmObjectsMetadataList, lastRegisteredVersionsMap, tpmObjectReferencesThatShouldBeSynchronized);
            }

            if (isSkipSynchronization(trackedObjectType, cpiTrackedObjectsSynchronizationFilter)) {
                return Collections.emptyList();
            }
            // Names already synchronized in this run are dropped from the stored map so
            // setTypeObjectIsDeleted does not report them as deleted.
            lastRegisteredVersionsMap.keySet()
                .removeIf(cpiTrackedObjectsSynchronizationFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap()
                    .get(trackedObjectType)::contains);
            // The remote side is trimmed with the same already-synchronized set so those objects
            // are not paired again.
            tpmObjectsMetadataList = filterTpmObjectsMetadata(trackedObjectType, cpiTrackedObjectsSynchronizationFilter, tpmObjectsMetadataList);

            // References are collected after trimming, so only objects still being processed add
            // to the caller's set.
            collectAdditionalTpmObjectReferencesThatShouldBeSynchronized(tpmObjectsMetadataList, tpmObjectReferencesThatShouldBeSynchronized);
        }

        // Pairing must come before deletion detection because it removes matched entries from the
        // map.
        List<ObjectVersionsPair> cttPreparedTrackedObjects = createObjectVersionsPairs(tpmObjectsMetadataList, lastRegisteredVersionsMap, agent);

        setTypeObjectIsDeleted(cttPreparedTrackedObjects, lastRegisteredVersionsMap, agent);

        return cttPreparedTrackedObjects;
    }

    /**
     * Same pairing and deletion flow as the filtered path, but without removing
     * already-synchronized names from either side.
     */
    private List<ObjectVersionsPair> processB2BScenarioObjectsForSync(Agent agent,
                                                                      List<TpmObjectMetadata> tpmObjectsMetadataList,
                                                                      Map<String, TrackedObject> lastRegisteredVersionsMap,
                                                                      Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized) {
        collectAdditionalTpmObjectReferencesThatShouldBeSynchronized(tpmObjectsMetadataList, tpmObjectReferencesThatShouldBeSynchronized);

        List<ObjectVersionsPair> cttPreparedTrackedObjects = createObjectVersionsPairs(tpmObjectsMetadataList, lastRegisteredVersionsMap, agent);

        setTypeObjectIsDeleted(cttPreparedTrackedObjects, lastRegisteredVersionsMap, agent);

        return cttPreparedTrackedObjects;
    }

    /**
     * Groups remote agreement versions by version group id; the LinkedHashMap keeps groups in the
     * order their first version appeared in the remote list.
     */
    private List<ObjectVersionsPair> prepareAgreementsForSync(Agent agent,
                                                              List<TpmObjectMetadata> allAgreementVersions,
                                                              Map<String, TrackedObject> lastRegisteredVersionsMap,
                                                              CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter,
                                                              Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized) {
        Map<String, List<AgreementMetadata>> groupToRemoteVersions = new LinkedHashMap<>();
        for (TpmObjectMetadata tpmObjectMetadata : allAgreementVersions) {
            // The cast relies on the retriever returning AgreementMetadata for the CLOUD_AGREEMENT
            // type.
            AgreementMetadata agreementVersion = (AgreementMetadata) tpmObjectMetadata;

            groupToRemoteVersions
                .computeIfAbsent(agreementVersion.getVersionGroupId(), key -> new ArrayList<>())
                .add(agreementVersion);
        }

        // the latest version of each group represents the whole group
        List<TpmObjectMetadata> representatives = new ArrayList<>();

        // Each group is sorted in place by ascending version and its last element becomes the
        // representative; for a group holding versions 1, 3, 2 the sort gives 1, 2, 3 and version
        // 3 is paired. The sorted lists are the ones later attached to the pairs.
        for (List<AgreementMetadata> versionsInGroup : groupToRemoteVersions.values()) {
            versionsInGroup.sort(AgreementVersionChangeDetector.byVersionAscending());
            representatives.add(versionsInGroup.get(versionsInGroup.size() - 1));
        }

        // Representatives go through the normal classification with the type fixed to
        // CLOUD_AGREEMENT, so the filter trimming and deletion detection apply to them too.
        List<ObjectVersionsPair> pairs = processTpmObjectsForSync(
            agent, representatives, lastRegisteredVersionsMap, TrackedObjectType.CLOUD_AGREEMENT,
            cpiTrackedObjectsSynchronizationFilter, tpmObjectReferencesThatShouldBeSynchronized
        );

        // Runs after classification because it only revisits pairs already marked not updated.
        enhanceAgreementPairsWithFullVersionChangeDetection(agent, pairs, groupToRemoteVersions);

        return pairs;
    }

    /**
     * Attaches each agreement group's full remote version list to its pair, then re-checks pairs
     * marked not updated against every stored version of the group, since comparing only the
     * latest version can miss a change in an older one.
     */
    private void enhanceAgreementPairsWithFullVersionChangeDetection(Agent agent,
                                                                     List<ObjectVersionsPair> pairs,
                                                                     Map<String, List<AgreementMetadata>> groupToRemoteVersions) {
        // Deletion pairs carry no new version object, so they are left out here and never get
        // version lists.
        List<ObjectVersionsPair> agreementPairs = pairs.stream()
            .filter(pair -> pair.getNewVersionObject() != null)
            .filter(pair -> pair.getNewVersionObject().getObjectType() == TrackedObjectType.CLOUD_AGREEMENT)
            .toList();

        // Returning early avoids the database query when no agreement pair carries a new version.
        if (agreementPairs.isEmpty()) {
            return;
        }

        for (ObjectVersionsPair pair : agreementPairs) {
            // The remote groups are looked up by the pair's name, so this relies on an agreement
            // tracked object's name equaling its version group id.
            pair.setCloudAgreementVersions(groupToRemoteVersions.get(pair.getNewVersionObject().getName()));
        }

        List<String> notUpdatedGroupIds = agreementPairs.stream()
            .filter(pair -> pair.getType() == ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED)
            .map(pair -> pair.getNewVersionObject().getName())
            .toList();

        // Returning early avoids the stored-version query when every pair is already created,
        // updated or undefined.
        if (notUpdatedGroupIds.isEmpty()) {
            return;
        }

        // Unlike createTrackedObjectSearchCriteria, this leaves the last-objects flag unset and
        // narrows by group names, so the query is meant to return all stored versions of those
        // groups.
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT));
        searchCriteria.setObjectNames(notUpdatedGroupIds);

        Map<String, List<TrackedObject>> groupToStoredVersions = Utils.buildIdToObjectsMapFromList(
            trackedObjectDao.searchByCriteria(searchCriteria, false),
            TrackedObject::getName
        );

        for (ObjectVersionsPair pair : agreementPairs) {
            if (pair.getType() != ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED) {
                continue;
            }

            String groupId = pair.getNewVersionObject().getName();
            List<TrackedObject> storedVersions = groupToStoredVersions.get(groupId);

            // A group with no stored rows keeps its not-updated type.
            if (CollectionUtils.isEmpty(storedVersions)) {
                continue;
            }

            // One difference anywhere in the group's version history turns the whole
            // representative pair into an update.
            if (AgreementVersionChangeDetector.groupHasChange(
                groupToRemoteVersions.get(groupId), storedVersions
            )) {
                pair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
        }
    }

    /**
     * Builds the stored-version search for one type. Names are only set when at least one is
     * given, so an empty set leaves the name field of the criteria untouched.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(TrackedObjectType objectType,
                                                                          Set<String> objectNames,
                                                                          Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());

        if (CollectionUtils.isNotEmpty(objectNames)) {
            trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(objectNames));
        }

        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.setIsLastObjects(true);

        return trackedObjectSearchCriteria;
    }

    /**
     * Keys stored integration advisory objects by correlation external id; when several rows share
     * a key, the merge function keeps one instead of letting toMap throw IllegalStateException on
     * the duplicate key.
     */
    private static Map<String, TrackedObject> buildIntegrationAdvisoryMap(List<TrackedObject> lastRegisteredVersions) {
        return lastRegisteredVersions.stream()
            .collect(Collectors.toMap(
                TrackedObject::getCorrelationExternalId,
                Function.identity(),
                CloudTpmTrackedObjectTypeSynchronizationService::pickLatestByVersionAndLastChangeDate
            ));
    }

    /**
     * Keys other stored objects by name, resolving duplicate names by the version number held in
     * their additional data.
     */
    private static Map<String, TrackedObject> buildLastRegisteredVersionsMap(List<TrackedObject> lastRegisteredVersions) {
        return lastRegisteredVersions.stream()
            .collect(Collectors.toMap(
                TrackedObject::getName,
                Function.identity(),
                CloudTpmTrackedObjectTypeSynchronizationService::pickLatestByVersionNumberAndLastChangeDate
            ));
    }

    /**
     * Keeps the higher version string as judged by VersionComparator; with equal versions the
     * later last-change date wins. Equal dates fall to right because after is strict.
     */
    private static TrackedObject pickLatestByVersionAndLastChangeDate(TrackedObject left, TrackedObject right) {
        if (VersionComparator.isNewVersionLower(right.getVersion(), left.getVersion())) {
            return left;
        } else if (VersionComparator.isNewVersionLower(left.getVersion(), right.getVersion())) {
            return right;
        } else {
            return left.getLastChangeDate().after(right.getLastChangeDate()) ? left : right;
        }
    }

    /**
     * For example, version numbers 3 and 5 keep right; with both at 4, the later last-change date
     * wins, and equal dates again keep right.
     */
    private static TrackedObject pickLatestByVersionNumberAndLastChangeDate(TrackedObject left, TrackedObject right) {
        int leftVersionNumber = left.getDeserializedAdditionalData().getVersionNumber();
        int rightVersionNumber = right.getDeserializedAdditionalData().getVersionNumber();
        if (leftVersionNumber != rightVersionNumber) {
            return leftVersionNumber > rightVersionNumber ? left : right;
        } else {
            return left.getLastChangeDate().after(right.getLastChangeDate()) ? left : right;
        }
    }

    /**
     * Builds one pair per remote metadata entry, in the order given, and creates the new tracked
     * object through the factory.
     */
    private List<ObjectVersionsPair> createObjectVersionsPairs(List<TpmObjectMetadata> tpmObjectsMetadata,
                                                               Map<String, TrackedObject> lastRegisteredVersionsMap,
                                                               Agent agent) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();

        for (TpmObjectMetadata tpmObjectMetadata : tpmObjectsMetadata) {
            TrackedObject newTrackedObjectVersion = CloudTpmTrackedObjectsFactory.createTpmTrackedObject(tpmObjectMetadata, agent);

            ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(lastRegisteredVersionsMap, newTrackedObjectVersion);

            if (TrackedObjectType.getTpmBusinessEntityObjectTypes().contains(newTrackedObjectVersion.getObjectType())) {
                // For business entity types the metadata is cast to TpmBusinessEntity so its
                // certificates travel with the pair.
                objectVersionsPair.setTpmBusinessEntityCertificates(((TpmBusinessEntity) tpmObjectMetadata).getCertificates());
            }

            cttPreparedTrackedObjects.add(objectVersionsPair);
        }

        return cttPreparedTrackedObjects;
    }

    /**
     * Whatever is left in the map had no remote counterpart. Simple objects are reported deleted
     * unless already marked deleted; versioned objects are reported unless every stored version in
     * their group is already deleted.
     */
    private void setTypeObjectIsDeleted(List<ObjectVersionsPair> cttPreparedTrackedObjects,
                                        Map<String, TrackedObject> lastRegisteredVersionsMap,
                                        Agent agent) {

        List<TrackedObject> versionedTrackedObjects = new ArrayList<>();
        List<TrackedObject> simpleTrackedObjects = new ArrayList<>();

        for (TrackedObject trackedObject : lastRegisteredVersionsMap.values()) {

            if (TrackedObjectType.isVersionedTpmObject(trackedObject.getObjectType())) {
                versionedTrackedObjects.add(trackedObject);
            } else {
                simpleTrackedObjects.add(trackedObject);
            }
        }

        for (TrackedObject trackedObject : simpleTrackedObjects) {
            if (!trackedObject.isDeleted()) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setOldVersionObject(trackedObject);
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                // Deletion pairs have only an old version, which is why
                // enhanceAgreementPairsWithFullVersionChangeDetection filters on a non-null new
                // version.
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        }

        if (CollectionUtils.isNotEmpty(versionedTrackedObjects)) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            // All groups are fetched in one query, with the group ids of every versioned leftover.
            trackedObjectSearchCriteria.setGroupIds(Utils.getValuesList(versionedTrackedObjects, TrackedObject::getGroupId));

            Map<String, List<TrackedObject>> groupIdToTrackedObjects = Utils.buildIdToObjectsMapFromList(
                trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria),
                TrackedObject::getGroupId
            );

            for (TrackedObject versionedTrackedObject : versionedTrackedObjects) {

                List<TrackedObject> versionedTrackedObjectInGroup = groupIdToTrackedObjects.get(versionedTrackedObject.getGroupId());

                // For example, a group with v1 deleted and v2 not deleted yields a deletion pair;
                // a group whose versions are all deleted yields none, so a deletion is not
                // reported twice.
                boolean allObjectsInGroupAreDeleted = versionedTrackedObjectInGroup.stream().allMatch(TrackedObject::isDeleted);

                if (!allObjectsInGroupAreDeleted) {
                    ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                    objectVersionsPair.setOldVersionObject(versionedTrackedObject);
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);

                    cttPreparedTrackedObjects.add(objectVersionsPair);
                }

            }
        }
    }

    /**
     * Pairs one new tracked object with its stored counterpart, removing that counterpart from the
     * map so it is not later counted as deleted.
     */
    private ObjectVersionsPair buildObjectVersionsPair(Map<String, TrackedObject> lastRegisteredVersionsMap,
                                                       TrackedObject newTrackedObjectVersion) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);

        boolean isIntegrationAdvisoryObject = TrackedObjectType.isIntegrationAdvisoryObject(newTrackedObjectVersion.getObjectType());

        String newTrackedObjectVersionName = isIntegrationAdvisoryObject
            ? newTrackedObjectVersion.getCorrelationExternalId()
            : newTrackedObjectVersion.getName();

        if (lastRegisteredVersionsMap.containsKey(newTrackedObjectVersionName)) {
            TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.remove(newTrackedObjectVersionName);
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);

            // Since && binds tighter than ||, this is updated if any one holds: a non-advisory
            // object has a later change date; a B2B scenario's activated flag changed; an
            // agreement template or agreement has a different version string; or an agreement's
            // activated flag changed.
            if (!isIntegrationAdvisoryObject && newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate())
                || TrackedObjectType.CLOUD_B2B_SCENARIO.equals(newTrackedObjectVersion.getObjectType())
                && !Objects.equals(newTrackedObjectVersion.getDeserializedAdditionalData().isActivated(), lastRegisteredVersion.getDeserializedAdditionalData().isActivated())

                || Arrays.asList(TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE, TrackedObjectType.CLOUD_AGREEMENT).contains(newTrackedObjectVersion.getObjectType())
                && !Objects.equals(newTrackedObjectVersion.getVersion(), lastRegisteredVersion.getVersion())
                || TrackedObjectType.CLOUD_AGREEMENT.equals(newTrackedObjectVersion.getObjectType())
                && !Objects.equals(
                newTrackedObjectVersion.getDeserializedAdditionalData().isActivated(),
                lastRegisteredVersion.getDeserializedAdditionalData().isActivated()
            )
            ) {

                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);

            } else if (isIntegrationAdvisoryObject) {
                // Advisory objects also count as updated when the remote version is lower than the
                // stored one, such as after a rollback.
                boolean isNewVersionLower = VersionComparator.isNewVersionLower(newTrackedObjectVersion.getVersion(), lastRegisteredVersion.getVersion());

                boolean isExternalVersionIdEqual = newTrackedObjectVersion.getExternalVersionId().equals(lastRegisteredVersion.getExternalVersionId());
                // True only when both statuses are present and equal "Active" ignoring case.
                boolean integrationAdvisoryObjectStatusExistsTransitionedFromActiveToActive =
                    newTrackedObjectVersion.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus() != null
                        && lastRegisteredVersion.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus() != null
                        && newTrackedObjectVersion.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus().equalsIgnoreCase("Active")
                        && lastRegisteredVersion.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus().equalsIgnoreCase("Active");

                // For example, a later change date with the same external version id and both
                // statuses "active" is not an update, while the same case with a changed external
                // version id is. Pairs that match none of these keep the pair's default type.
                if ((newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate()) || isNewVersionLower)
                    && (!isExternalVersionIdEqual || !integrationAdvisoryObjectStatusExistsTransitionedFromActiveToActive)) {

                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
                }
            }
        } else {
            // No stored counterpart means the object is new for this agent.
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        }

        // This runs last and overrides created or updated for the types flagged as initially
        // undefined.
        if (TrackedObjectType.isInitiallyUndefinedObjectVersionPairType(newTrackedObjectVersion.getObjectType())) {
            objectVersionsPair.setType(ObjectVersionsPair.Type.UNDEFINED);
        }

        return objectVersionsPair;
    }

    /**
     * Removes remote objects already synchronized in this run. Advisory objects are matched by
     * import correlation group id, and entries that are not IntegrationAdvisoryObject instances
     * are dropped in that branch; other types are matched by object id. The result comes from
     * toList and is unmodifiable.
     */
    private List<TpmObjectMetadata> filterTpmObjectsMetadata(TrackedObjectType trackedObjectType,
                                                             CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter,
                                                             List<TpmObjectMetadata> tpmObjectsMetadataList) {
        Set<String> alreadySynchronizedTrackedObjectIdentifiers = cpiTrackedObjectsSynchronizationFilter
            .getObjectTypeToAlreadySynchronizedObjectNamesMap().get(trackedObjectType);

        if (TrackedObjectType.isIntegrationAdvisoryObject(trackedObjectType)) {
            return tpmObjectsMetadataList
                .stream()
                .filter(tpmObjectMetadata -> tpmObjectMetadata instanceof IntegrationAdvisoryObject integrationAdvisoryObject
                    && !alreadySynchronizedTrackedObjectIdentifiers.contains(integrationAdvisoryObject.getImportCorrelationGroupId()))
                .toList();
        } else {
            return tpmObjectsMetadataList
                .stream()
                .filter(tpmObjectMetadata -> !alreadySynchronizedTrackedObjectIdentifiers.contains(tpmObjectMetadata.getObjectId()))
                .toList();
        }
    }

    /**
     * Adds every reference found on the given objects to the caller's set, so repeated references
     * are held once under the set's equality.
     */
    private void collectAdditionalTpmObjectReferencesThatShouldBeSynchronized(List<TpmObjectMetadata> tpmObjectsMetadataList,
                                                                              Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized) {
        for (TpmObjectMetadata tpmObjectMetadata : tpmObjectsMetadataList) {
            if (CollectionUtils.isNotEmpty(tpmObjectMetadata.getTpmObjectReferences())) {
                tpmObjectReferencesThatShouldBeSynchronized.addAll(tpmObjectMetadata.getTpmObjectReferences());
            }
        }
    }

    /**
     * A null filter counts as having no cloud TPM objects, which selects the unfiltered path
     * everywhere.
     */
    private boolean hasCloudTpmObjectsInFilter(CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter) {
        return cpiTrackedObjectsSynchronizationFilter != null
            && cpiTrackedObjectsSynchronizationFilter.hasAnyCloudTpmObjects();
    }

    /**
     * Delegates to the filter and logs only when the type is skipped.
     */
    private boolean isSkipSynchronization(TrackedObjectType trackedObjectType,
                                          CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter) {
        if (cpiTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(trackedObjectType)) {
            log.debug("preparing of TPM objects will be skipped for type {}: cpiTrackedObjectsSynchronizationFilter: {}", trackedObjectType, cpiTrackedObjectsSynchronizationFilter);
            return true;
        }
        return false;
    }
}
