/*
 * Keeps stored Cloud TPM tracked objects and the B2B scenarios of Cloud B2B agreements in step
 * with the remote state, writing payload blobs and tracked object rows. For a single object,
 * syncTpmObject may download the aggregated object as JSON and compare it with the stored payload
 * to classify the version pair as created, updated or not updated. A switch then inserts, chains a
 * new version, updates in place or soft-deletes. For an agreement, syncB2BScenario either
 * re-reports the stored scenarios or matches local and remote scenario versions by name and
 * external version id. It then marks missing versions deleted and relinks each version chain. The
 * shared set of TPM object references is filled during scenario sync and drained by
 * getCloudTpmObjectTypesThatShouldBeSynchronizedAdditionallyAndUpdateFilter into the
 * synchronization filter.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.commons.Utils;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.AgreementMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.TpmCertificate;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.changetracking.synchronization.execution.handler.ObjectVersionChangedByGarravanHandler;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.PayloadDownloadResult;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.dto.TpmDownloadResult;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.retriever.CloudTpmRetriever;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.license.ProductLicense;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Synchronizes Cloud TPM tracked objects with their stored version history.
 */
@Slf4j
@Service
public class CloudTpmTrackedObjectSynchronizationService {

    /**
     * Inserts, updates and searches tracked object rows; every persistence call here passes the
     * caller's batchMode flag through unchanged.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    /**
     * Loads and writes payload blobs, looked up by payload id together with organization id.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RequestContextCreationService requestContextCreationService;
    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;
    private final ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler;
    /**
     * Its updateIfNecessary returns whether it wrote the old version, which updateCurrentVersion
     * relies on to avoid a missing write.
     */
    private final CloudTpmSynchronizationUtilsService cloudTpmSynchronizationUtilsService;
    /**
     * Fetches the aggregated TPM object for a tracked object; a null result is tolerated by every
     * caller in this class.
     */
    private final CloudTpmRetriever cloudTpmRetriever;
    /**
     * Lists the B2B scenarios of one agreement version; called once per agreement version during
     * scenario sync.
     */
    private final B2BScenarioClient b2BScenarioClient;
    private final ApplicationEventPublisher eventPublisher;
    private final DiffHelper diffHelper;
    /**
     * Serializes the aggregated object into the payload string, and that exact string is what gets
     * compared with the stored payload.
     */
    private final ObjectMapper jsonMapper;

    public CloudTpmTrackedObjectSynchronizationService(
        TrackedObjectDao trackedObjectDao,
        TrackedObjectSearchService trackedObjectSearchService,
        BlobStoreEntryDao blobStoreEntryDao,
        RequestContextCreationService requestContextCreationService,
        TrackedObjectsVersionManagementService trackedObjectsVersionManagementService,
        ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler,
        CloudTpmSynchronizationUtilsService cloudTpmSynchronizationUtilsService,
        CloudTpmRetriever cloudTpmRetriever,
        B2BScenarioClient b2BScenarioClient,
        ApplicationEventPublisher eventPublisher,
        DiffHelper diffHelper,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.requestContextCreationService = requestContextCreationService;
        this.trackedObjectsVersionManagementService = trackedObjectsVersionManagementService;
        this.objectVersionChangedByGarravanHandler = objectVersionChangedByGarravanHandler;
        this.cloudTpmSynchronizationUtilsService = cloudTpmSynchronizationUtilsService;
        this.cloudTpmRetriever = cloudTpmRetriever;
        this.b2BScenarioClient = b2BScenarioClient;
        this.eventPublisher = eventPublisher;
        this.diffHelper = diffHelper;
        this.jsonMapper = jsonMapper;
    }

    /**
     * Synchronizes a single Cloud TPM object. The object version pair
     * holds both the previously known state and the state fetched for this sync cycle.
     * Depending on what changed, the service also downloads payload, stores a new
     * version and builds the object-level synchronization result.
     */
    @Transactional
    public CttObjectSynchronizationResult syncTpmObject(
        ObjectVersionsPair objectVersionsPair,
        CttSynchronizationResult synchronizationResult,
        ProductLicense productLicense,
        Agent agent,
        boolean batchMode
    ) throws IOException {
        // Stays null only when the pair's type matches none of the four switch branches below.
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();

        // An empty download result by default, so each result constructor below can read time and
        // size even when nothing was downloaded.
        PayloadDownloadResult payloadDownloadResult = new PayloadDownloadResult();
        // used further for effective equality check
        BlobStoreEntry oldPayloadEntry = null;

        // load payload to compare previous and current object version and define the type of the object version pair
        if (objectVersionsPair.getType() != ObjectVersionsPair.Type.OBJECT_IS_DELETED
            && TrackedObjectType.isInitiallyUndefinedObjectVersionPairType(newTrackedObjectVersion.getObjectType())
        ) {

            // Only runs when the pair is not a deletion and its object type is one whose pair type
            // must be worked out from the payload; the certificates passed in become part of the
            // serialized payload.
            TpmDownloadResult tpmDownloadResult = downloadAggregatedTpmObject(
                objectVersionsPair.getNewVersionObject(),
                objectVersionsPair.getTpmBusinessEntityCertificates(),
                agent
            );
            payloadDownloadResult = tpmDownloadResult.getPayloadDownloadResult();
            String newPayload = payloadDownloadResult.getRawPayload();
            AggregatedTpmObject aggregatedTpmObject = tpmDownloadResult.getAggregatedTpmObject();
            if (aggregatedTpmObject != null) {
                // The country comes from the profile in the retrieved details and is stored in the
                // new version's additional data, not in the payload used for comparison.
                String country = CloudTpmTrackedObjectsFactory.resolveCountry(aggregatedTpmObject.getTpmObjectDetails().getProfile());
                newTrackedObjectVersion.getDeserializedAdditionalData().setTpmObjectCountry(country);
            }

            ObjectVersionsPair.Type definedType;
            // Without a previous version the object is new, so no stored payload needs loading.
            if (oldTrackedObjectVersion == null) {
                definedType = ObjectVersionsPair.Type.OBJECT_IS_CREATED;
            } else {
                // stringifyPayload must run before getStringifiedPayload; the loaded entry is kept
                // in oldPayloadEntry so the effective-equality check below does not load it a
                // second time.
                oldPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                    oldTrackedObjectVersion.getPayloadId(), oldTrackedObjectVersion.getOrganizationId(), batchMode
                );
                oldPayloadEntry.stringifyPayload();
                String oldPayload = oldPayloadEntry.getStringifiedPayload();
                // This is an exact string match, so a change in modifiedAt alone already gives
                // OBJECT_IS_UPDATED; whether that difference matters is decided later in the
                // updated branch.
                definedType = newPayload.equals(oldPayload)
                    ? ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED
                    : ObjectVersionsPair.Type.OBJECT_IS_UPDATED;
            }
            // Overwrites the incoming type so the switch below acts on the type resolved from the
            // payloads.
            objectVersionsPair.setType(definedType);
            // Only created and updated pairs get a new blob entry; an unchanged pair keeps the
            // stored payload.
            if (definedType == ObjectVersionsPair.Type.OBJECT_IS_CREATED
                || definedType == ObjectVersionsPair.Type.OBJECT_IS_UPDATED
            ) {
                // The blob is built from the UTF-8 bytes of the downloaded JSON and belongs to the
                // agent's organization.
                BlobStoreEntry blobStoreEntry = CloudTpmTrackedObjectsFactory.createBlobStoreEntry(
                    newPayload.getBytes(StandardCharsets.UTF_8), agent.getOrganizationId()
                );

                // Linking sets both the payload id and the entry, so the insert paths below find
                // the entry through getPayloadEntry.
                linkTrackedObjectWithBlobStoreEntry(newTrackedObjectVersion, blobStoreEntry);
                // When an aggregated object was retrieved, the last change date and author come from
                // its latest administrative data, not from the values on the incoming tracked object.
                if (aggregatedTpmObject != null) {
                    AdministrativeData administrativeData = aggregatedTpmObject.resolveLatestAdministrativeData();
                    newTrackedObjectVersion.setLastChangeDate(administrativeData.getModifiedAt());
                    newTrackedObjectVersion.setChangeBy(administrativeData.getModifiedBy());
                }
            }
        }

        // The branch taken depends on the type just resolved, or on the type the pair arrived with
        // when no download took place.
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED ->  {
                log.debug(
                    "New version found: {} {}, old: {}, new: {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName(),
                    oldTrackedObjectVersion.getLastChangeDate(),
                    newTrackedObjectVersion.getLastChangeDate()
                );
                // When the payloads differ only in ignored fields, the old row is rewritten in
                // place and no new version is created; the result then names the old id twice.
                boolean objectsAreEffectivelyEqual = updateCurrentVersionIfObjectsAreEffectivelyEqual(
                    oldPayloadEntry, oldTrackedObjectVersion, newTrackedObjectVersion, batchMode
                );
                if(objectsAreEffectivelyEqual) {
                    cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                        oldTrackedObjectVersion.getId(),
                        oldTrackedObjectVersion.getId(),
                        oldTrackedObjectVersion.getName(),
                        oldTrackedObjectVersion.getObjectType(),
                        oldTrackedObjectVersion.getGroupId(),
                        false,
                        false,
                        true,
                        payloadDownloadResult.getDownloadTime(),
                        payloadDownloadResult.getPayloadSize()
                    );
                } else {
                    // Otherwise the new version is inserted after the old one in the chain, with
                    // the next revision and the old group id.
                    createNewVersionAndUpdatePrevious(
                        oldTrackedObjectVersion, newTrackedObjectVersion, newTrackedObjectVersion.getPayloadEntry(), productLicense, batchMode
                    );
                    cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                        newTrackedObjectVersion.getId(),
                        oldTrackedObjectVersion.getId(),
                        newTrackedObjectVersion.getName(),
                        newTrackedObjectVersion.getObjectType(),
                        oldTrackedObjectVersion.getGroupId(),
                        false,
                        false,
                        payloadDownloadResult.getDownloadTime(),
                        payloadDownloadResult.getPayloadSize()
                    );
                }
            }
            case OBJECT_IS_NOT_UPDATED -> {
                log.trace(
                    "Latest version is not updated: {} {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName()
                );
                // A forced sync lets an unchanged object still refresh its stored fields through
                // the utils service.
                if(synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                    cloudTpmSynchronizationUtilsService.updateIfNecessary(newTrackedObjectVersion, oldTrackedObjectVersion, batchMode);
                }
                // The second id is null because no previous version was involved, and the group id
                // comes from the stored version.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    true,
                    payloadDownloadResult.getDownloadTime(),
                    payloadDownloadResult.getPayloadSize()
                );
            }
            case OBJECT_IS_CREATED -> {
                log.debug(
                    "New object found: {} {}, last change date: {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getLastChangeDate()
                );
                // The entry is compressed before insert so the stored bytes are compressed, and
                // its payload is cleared from the in-memory entry once stored.
                newTrackedObjectVersion.getPayloadEntry().compress();
                blobStoreEntryDao.insert(newTrackedObjectVersion.getPayloadEntry(), batchMode);
                newTrackedObjectVersion.getPayloadEntry().clearPayload();
                // The handler may adjust the change author before the row is written, since the
                // insert follows it.
                objectVersionChangedByGarravanHandler.checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(
                    newTrackedObjectVersion, agent.getOrganizationId(), batchMode
                );
                // Additional data, including the country set above, is serialized before the
                // insert so it is written with the row.
                newTrackedObjectVersion.serializeAdditionalData();
                // A new object gets no previous version id, so it starts its own chain.
                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(),
                    true,
                    false,
                    payloadDownloadResult.getDownloadTime(),
                    payloadDownloadResult.getPayloadSize()
                );
                // The creation event is published only after both the blob and the tracked row
                // have been inserted.
                eventPublisher.publishEvent(new TrackedObjectCreatedEvent("Synchronization", new Date(), newTrackedObjectVersion, agent, batchMode));
            }
            case OBJECT_IS_DELETED -> {
                log.debug(
                    "Deleted object found: {} {}",
                    oldTrackedObjectVersion.getObjectType().getTitle(),
                    oldTrackedObjectVersion.getName()
                );
                // Deletion is a flag on the stored row, which stays in place; no payload is
                // loaded, and the result carries no download figures.
                oldTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    oldTrackedObjectVersion.getId(),
                    null,
                    oldTrackedObjectVersion.getName(),
                    oldTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    true
                );
            }
        }
        return cttObjectSynchronizationResult;
    }

    /**
     * Aligns the locally stored B2B scenario versions with the current remote
     * state of one Cloud B2B agreement. The synchronizer first groups existing versions
     * by scenario name, then fetches the corresponding remote versions and compares
     * them group by group.
     * <p>
     * This is why the returned list can contain more than one item even when
     * {@code agreementObjectVersionPair} represents a single agreement version.
     * </p>
     */
    @Transactional
    public List<CttObjectSynchronizationResult> syncB2BScenario(
        boolean agreementChanged,
        ObjectVersionsPair agreementObjectVersionPair,
        CttSynchronizationResult synchronizationResult,
        Agent agent,
        Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized,
        boolean batchMode
    ) throws IOException {
        log.debug("#syncB2BScenario: agreementChanged = {}, agreementObjectVersionPair = {}", agreementChanged, agreementObjectVersionPair);
        // One request context per call, reused for every scenario lookup of this agreement.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // Created and updated pairs use the fresh version; deleted and unchanged pairs fall back
        // to the stored old version.
        TrackedObject agreementTrackedObject = ObjectVersionsPair.Type.OBJECT_IS_CREATED.equals(agreementObjectVersionPair.getType())
            || ObjectVersionsPair.Type.OBJECT_IS_UPDATED.equals(agreementObjectVersionPair.getType())
            ? agreementObjectVersionPair.getNewVersionObject()
            : agreementObjectVersionPair.getOldVersionObject();

        // The filter is cast to the CPI type; reEmitUnchangedB2BScenarios copes with a null
        // filter.
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter =
            (CpiTrackedObjectsSynchronizationFilter) synchronizationResult.getTrackedObjectsSynchronizationFilter();

        // The fast path is taken only when the agreement is unchanged and neither force flag is
        // set; it makes no remote call.
        if (!agreementChanged
            && !synchronizationResult.isSynchronizeTrackedObjectsForcibly()
            && !synchronizationResult.isSynchronizeVersionedTpmObjectsForcibly()
        ) {
            return reEmitUnchangedB2BScenarios(agreementTrackedObject, cpiTrackedObjectsSynchronizationFilter,
                tpmObjectReferencesThatShouldBeSynchronized, batchMode);
        }

        // Local versions are grouped by scenario name, which serves as the group key on both
        // sides.
        Map<String, List<TrackedObject>> groupNameToExistingScenarioVersions =
            getGroupNameToB2bScenarioVersions(agreementTrackedObject, batchMode);

        // A deleted agreement yields no remote versions, so every local version ends up without a
        // counterpart and is marked deleted. A null version list is treated as empty.
        List<AgreementMetadata> agreementVersions = ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(agreementObjectVersionPair.getType())
            ? Collections.emptyList()
            : Optional.ofNullable(agreementObjectVersionPair.getCloudAgreementVersions()).orElse(Collections.emptyList());
        // Besides building the map, this call adds the TPM object references of every fetched
        // scenario to the shared reference set.
        Map<String, Map<String, TrackedObject>> groupNameToVersionIdToRemoteScenario =
            fetchRemoteScenarioVersionsPerAgreementVersion(
                requestContext, agreementVersions, tpmObjectReferencesThatShouldBeSynchronized, agent
            );

        // The linked set lists remote group names first in fetch order and then local-only ones,
        // without duplicates; remote {A, B} and local {B, C} give A, B, C.
        Set<String> allGroupNames = new LinkedHashSet<>();
        allGroupNames.addAll(groupNameToVersionIdToRemoteScenario.keySet());
        allGroupNames.addAll(groupNameToExistingScenarioVersions.keySet());

        boolean synchronizeTrackedObjectsForcibly = synchronizationResult.isSynchronizeTrackedObjectsForcibly();
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
        // Each group is synced on its own, with an empty list or map standing in for a side that
        // has no versions of that name.
        for (String groupName : allGroupNames) {
            cttObjectSynchronizationResults.addAll(
                syncB2BScenarioGroup(
                    groupName,
                    groupNameToExistingScenarioVersions.getOrDefault(groupName, new ArrayList<>()),
                    groupNameToVersionIdToRemoteScenario.getOrDefault(groupName, new LinkedHashMap<>()),
                    agent,
                    synchronizeTrackedObjectsForcibly,
                    batchMode
                )
            );
        }

        return cttObjectSynchronizationResults;
    }

    /**
     * Works through the collected TPM references: it maps each to a tracked type and skips
     * unsupported types, leaving them in the set. It drops references already synchronized and
     * adds the rest to the filter by name. The returned types are gathered in a HashSet, so their
     * order is not fixed.
     */
    public List<TrackedObjectType> getCloudTpmObjectTypesThatShouldBeSynchronizedAdditionallyAndUpdateFilter(
        Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNames,
        Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized,
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter
    ) {
        // With nothing collected, the filter is left untouched and no extra types are returned.
        if (tpmObjectReferencesThatShouldBeSynchronized.isEmpty()) {
            return Collections.emptyList();
        }

        Set<TrackedObjectType> objectTypesToSynchronize = new HashSet<>();

        // Copied into a HashSet for lookups; a reference whose type has no mapping gives null,
        // which is not contained, so it is skipped.
        Set<TrackedObjectType> objectValidTypes = new HashSet<>(
            TrackedObjectType.getCloudTpmAndPartnerDirectoryWithStringAndBinaryParameterObjectTypes()
        );

        // An explicit iterator is used so handled references can be removed while walking the set.
        Iterator<TpmObjectReference> iterator = tpmObjectReferencesThatShouldBeSynchronized.iterator();
        while (iterator.hasNext()) {
            TpmObjectReference tpmObjectReference = iterator.next();
            TrackedObjectType trackedObjectType = CloudTpmTrackedObjectConstants.TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE.get(
                tpmObjectReference.getTpmObjectType()
            );

            if (!objectValidTypes.contains(trackedObjectType)) {
                continue;
            }

            // Integration advisory objects are matched by external correlation id, all other types
            // by object id.
            String tpmTrackedObjectReferenceObjectId = TrackedObjectType.isIntegrationAdvisoryObject(trackedObjectType)
                ? tpmObjectReference.getExternalCorrelationId()
                : tpmObjectReference.getObjectId();

            Set<String> alreadySyncedTrackedObjectNames = objectTypeToAlreadySynchronizedObjectNames.getOrDefault(
                trackedObjectType, Collections.emptySet()
            );

            // A name already synchronized for this type needs no second pass, so its reference is
            // only removed.
            if (alreadySyncedTrackedObjectNames.contains(tpmTrackedObjectReferenceObjectId)) {
                iterator.remove();
                continue;
            }

            // The filter now lists this name for the type, and the type is queued for an extra
            // synchronization round.
            cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(tpmTrackedObjectReferenceObjectId, trackedObjectType);
            objectTypesToSynchronize.add(trackedObjectType);

            // A partner also pulls in the partner parameter and alternative partner types.
            if (TrackedObjectType.PD_PARTNER.equals(trackedObjectType)) {
                objectTypesToSynchronize.addAll(TrackedObjectType.getPartnerDirectoryParameterAndAlternativePartnerObjectTypes());
            }
            // Each handled reference leaves the set, so a later call does not queue it again.
            iterator.remove();
        }

        // For each queued type, the filter learns which names were already synchronized; types
        // without an entry, such as those added for a partner, get an empty set.
        for (TrackedObjectType trackedObjectType : objectTypesToSynchronize) {
            cpiTrackedObjectsSynchronizationFilter.setAlreadySynchronizedTrackedObjectNames(
                objectTypeToAlreadySynchronizedObjectNames.getOrDefault(
                    trackedObjectType, new HashSet<>()), trackedObjectType
            );
        }

        return new ArrayList<>(objectTypesToSynchronize);
    }

    /**
     * Loads the remote B2B scenario versions for every given agreement version.
     * The resulting nested map is keyed first by scenario group name and then by
     * external scenario version identifier, so later sync phases can compare locally
     * known scenario versions against the remote equivalents.
     */
    private Map<String, Map<String, TrackedObject>> fetchRemoteScenarioVersionsPerAgreementVersion(
        RequestContext requestContext, List<AgreementMetadata> agreementVersions,
        Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized, Agent agent
    ) {
        // The linked maps keep the fetch order of groups and versions, which the group loop in
        // syncB2BScenario follows.
        Map<String, Map<String, TrackedObject>> groupNameToVersionIdToRemoteScenario = new LinkedHashMap<>();
        // One client call per agreement version; an empty list means no call at all.
        for (AgreementMetadata agreementVersion : agreementVersions) {
            List<B2BScenarioMetadata> b2BScenariosMetadataList = b2BScenarioClient.getB2BScenariosForAgreement(
                requestContext, agreementVersion
            );
            for (B2BScenarioMetadata b2BScenarioMetadata : b2BScenariosMetadataList) {
                // Scenario references are collected here so that the objects they point to can be
                // synchronized additionally.
                if (CollectionUtils.isNotEmpty(b2BScenarioMetadata.getTpmObjectReferences())) {
                    tpmObjectReferencesThatShouldBeSynchronized.addAll(b2BScenarioMetadata.getTpmObjectReferences());
                }
                // Each remote version gets a fresh random UUID string passed into the factory, so
                // two calls never produce equal values for it.
                TrackedObject remoteScenarioVersion = CloudTpmTrackedObjectsFactory.createB2BScenarioTrackedObject(
                    b2BScenarioMetadata, agent, UUID.randomUUID().toString(), agreementVersion
                );
                // Versions are keyed by name and then by external version id; a later version with
                // the same name and id replaces the earlier entry.
                groupNameToVersionIdToRemoteScenario
                    .computeIfAbsent(remoteScenarioVersion.getName(), key -> new LinkedHashMap<>())
                    .put(remoteScenarioVersion.getExternalVersionId(), remoteScenarioVersion);
            }
        }
        return groupNameToVersionIdToRemoteScenario;
    }

    /**
     * Synchronizes all B2B scenario versions that belong to a single scenario group.
     * The group is keyed by scenario name and contains the union of existing local
     * versions and versions currently visible remotely.
     * <p>
     * Remote versions are matched with local ones by external version identifier;
     * if no counterpart exists yet locally, the remote version is inserted.
     * If a counterpart exists, it is compared with the remote version and the local
     * row is updated in place if needed.
     * </p>
     * <p>
     * Local B2B scenario versions that no longer have a remote counterpart are
     * marked as deleted. Afterwards the full group is re-linked with
     * the version-chain linker.
     * </p>
     */
    private List<CttObjectSynchronizationResult> syncB2BScenarioGroup(
        String groupName,
        List<TrackedObject> existingScenarioVersions,
        Map<String, TrackedObject> remoteScenarioVersions,
        Agent agent,
        boolean synchronizeTrackedObjectsForcibly,
        boolean batchMode
    ) throws IOException {
        // results feeds the caller, while allScenarioVersionsInGroup gathers every version of the
        // group, including deleted ones, for relinking.
        List<CttObjectSynchronizationResult> results = new ArrayList<>();
        List<TrackedObject> allScenarioVersionsInGroup = new ArrayList<>();

        // A group with no local versions is new and gets a random group id; otherwise the group id
        // of the first existing version is reused.
        boolean groupIsNew = existingScenarioVersions.isEmpty();
        String groupId = groupIsNew ? UUID.randomUUID().toString() : existingScenarioVersions.get(0).getGroupId();
        // Makes sure only the first inserted version of a new group counts as created and triggers
        // the creation event.
        boolean firstVersionOfNewGroupCreated = false;

        // Local versions are indexed by external version id; if two share an id, the later one is
        // kept.
        Map<String, TrackedObject> externalVersionIdToExisting = new LinkedHashMap<>();
        for (TrackedObject existingScenarioVersion : existingScenarioVersions) {
            externalVersionIdToExisting.put(existingScenarioVersion.getExternalVersionId(), existingScenarioVersion);
        }

        for (TrackedObject remoteScenarioVersion : remoteScenarioVersions.values()) {
            // Removing matched entries leaves, after this loop, only local versions with no remote
            // counterpart.
            TrackedObject existing = externalVersionIdToExisting.remove(remoteScenarioVersion.getExternalVersionId());
            if (existing == null) {
                // A remote version without a local match joins the group and is inserted with its
                // payload.
                remoteScenarioVersion.setGroupId(groupId);
                boolean firstVersion = groupIsNew && !firstVersionOfNewGroupCreated;
                firstVersionOfNewGroupCreated = true;
                insertTrackedObjectWithDependencies(remoteScenarioVersion, remoteScenarioVersion.getPayloadEntry(), batchMode);
                allScenarioVersionsInGroup.add(remoteScenarioVersion);
                // Scenario results report no download time or size, so both are passed as zero.
                results.add(new CttObjectSynchronizationResult(
                    remoteScenarioVersion.getId(),
                    null,
                    groupName,
                    TrackedObjectType.CLOUD_B2B_SCENARIO,
                    groupId,
                    firstVersion,
                    false,
                    0,
                    0
                ));
                // For a new group with remote versions v1 and v2, only v1 is flagged as created
                // and publishes an event; v2 is a plain insert.
                if (firstVersion) {
                    eventPublisher.publishEvent(new TrackedObjectCreatedEvent("Synchronization", new Date(), remoteScenarioVersion, agent, batchMode));
                }
            } else {
                // A matched version is compared and, if needed, rewritten in place; the local row
                // is the one added to the chain.
                results.add(reSyncExistingScenarioVersion(
                    existing, remoteScenarioVersion, groupName, groupId, synchronizeTrackedObjectsForcibly, batchMode
                ));
                allScenarioVersionsInGroup.add(existing);
            }
        }

        // local versions of the group which have no counterpart among the remotely collected
        // versions have been deleted remotely.
        for (TrackedObject scenarioVersionToDelete : externalVersionIdToExisting.values()) {
            // Versions already marked deleted are neither written again nor reported, but they
            // stay in the chain.
            if (!scenarioVersionToDelete.isDeleted()) {
                scenarioVersionToDelete.setDeleted(true);
                trackedObjectDao.update(scenarioVersionToDelete, batchMode);
                results.add(new CttObjectSynchronizationResult(
                    scenarioVersionToDelete.getId(),
                    null,
                    groupName,
                    TrackedObjectType.CLOUD_B2B_SCENARIO,
                    scenarioVersionToDelete.getGroupId(),
                    false,
                    false,
                    true
                ));
            }
            // Deleted versions are still passed to the linker, so the chain covers the whole
            // group.
            allScenarioVersionsInGroup.add(scenarioVersionToDelete);
        }

        // Orders the group by version number, then by last change date, and links the versions
        // into one chain through the DAO.
        TpmVersionChainLinker.linkObjectsInGroup(allScenarioVersionsInGroup, B2B_SCENARIO_VERSION_COMPARATOR, trackedObjectDao, batchMode);

        return results;
    }

    private CttObjectSynchronizationResult reSyncExistingScenarioVersion(
        TrackedObject existing,
        TrackedObject remoteScenarioVersion,
        String groupName,
        String groupId,
        boolean synchronizeTrackedObjectsForcibly,
        boolean batchMode
    ) throws IOException {
        // An unchanged version only gets the optional forced refresh and is reported as unchanged
        // under its existing id.
        if (!b2bScenarioVersionChanged(existing, remoteScenarioVersion)) {
            if (synchronizeTrackedObjectsForcibly) {
                cloudTpmSynchronizationUtilsService.updateIfNecessary(remoteScenarioVersion, existing, batchMode);
            }
            return new CttObjectSynchronizationResult(
                existing.getId(),
                null,
                groupName,
                TrackedObjectType.CLOUD_B2B_SCENARIO,
                groupId,
                false,
                true,
                0,
                0
            );
        }

        // A changed version keeps its id and row; the result repeats the id and says whether the
        // payloads were effectively equal.
        boolean effectivelyEqual = updateB2BScenarioVersionInPlace(existing, remoteScenarioVersion, batchMode);
        return new CttObjectSynchronizationResult(
            existing.getId(),
            existing.getId(),
            groupName,
            TrackedObjectType.CLOUD_B2B_SCENARIO,
            groupId,
            false,
            false,
            effectivelyEqual,
            0,
            0
        );
    }

    private boolean b2bScenarioVersionChanged(TrackedObject existingScenarioVersion, TrackedObject remoteScenarioVersion) {
        // A stored version marked deleted always counts as changed, so a version seen remotely
        // again is revived by the in-place update.
        if (existingScenarioVersion.isDeleted()) {
            return true;
        }
        Date existingChangeDate = existingScenarioVersion.getLastChangeDate();
        Date remoteChangeDate = remoteScenarioVersion.getLastChangeDate();
        // Existing at 10:00 and remote at 10:05 counts as moved forward; a remote date that is
        // null or earlier never counts, and a null existing date counts whenever the remote one is
        // set.
        boolean lastChangeDateMovedForward = remoteChangeDate != null &&
            (existingChangeDate == null || remoteChangeDate.after(existingChangeDate));
        // A change of the activated flag alone also counts as changed, even when the dates are
        // equal.
        return lastChangeDateMovedForward ||
            !Objects.equals(
                remoteScenarioVersion.getDeserializedAdditionalData().isActivated(),
                existingScenarioVersion.getDeserializedAdditionalData().isActivated()
            );
    }

    private boolean updateB2BScenarioVersionInPlace(
        TrackedObject existing,
        TrackedObject freshScenarioVersion,
        boolean batchMode
    ) throws IOException {
        // The stored blob is reused under the same payload id, so the fresh entry built from
        // remote data is never inserted.
        BlobStoreEntry oldPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            existing.getPayloadId(), existing.getOrganizationId(), batchMode
        );
        oldPayloadEntry.stringifyPayload();
        String oldPayload = oldPayloadEntry.getStringifiedPayload();

        // The fresh entry is the one the factory built from the remote metadata.
        BlobStoreEntry freshPayloadEntry = freshScenarioVersion.getPayloadEntry();
        freshPayloadEntry.stringifyPayload();
        String newPayload = freshPayloadEntry.getStringifiedPayload();

        // Equality is computed before the stored bytes are overwritten, since the overwrite
        // destroys the old payload.
        boolean effectivelyEqual = areObjectsEffectivelyEqual(
            TrackedObjectType.CLOUD_B2B_SCENARIO, oldPayload, newPayload
        );

        // The flag is cleared before compress() so the new raw bytes are compressed and the entry
        // stays compressed as it was.
        oldPayloadEntry.setPayload(newPayload.getBytes(StandardCharsets.UTF_8));
        if (oldPayloadEntry.isCompressed()) {
            oldPayloadEntry.setCompressed(false);
            oldPayloadEntry.compress();
        }
        blobStoreEntryDao.update(oldPayloadEntry, batchMode);

        // Clearing the deleted flag revives a version that had been marked deleted and is visible
        // remotely again.
        existing.setDeleted(false);
        existing.setDisplayedName(freshScenarioVersion.getDisplayedName());
        existing.setVersion(freshScenarioVersion.getVersion());
        existing.setChangeBy(freshScenarioVersion.getChangeBy());
        existing.setLastChangeDate(freshScenarioVersion.getLastChangeDate());

        // Linked object names are replaced outright, while the rest of the additional data is
        // merged into the stored values.
        existing.getDeserializedAdditionalData().setLinkedTrackedObjectNames(
            freshScenarioVersion.getDeserializedAdditionalData().getLinkedTrackedObjectNames()
        );
        existing.getDeserializedAdditionalData().mergeAdditionalData(freshScenarioVersion.getDeserializedAdditionalData());
        // Serialized after the merge so the update writes the merged additional data.
        existing.serializeAdditionalData();
        trackedObjectDao.update(existing, batchMode);
        return effectivelyEqual;
    }

    /**
     * Re-emits synchronization results for unchanged B2B scenarios when none of the
     * objects has been changed.
     * <p>
     * If the filter contains any Cloud TPM objects, the MAGs and MIGs linked to the
     * existing B2B scenarios are added to the TPM object references that should be synchronized.
     * </p>
     */
    private List<CttObjectSynchronizationResult> reEmitUnchangedB2BScenarios(
        TrackedObject agreementTrackedObject,
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter,
        Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized,
        boolean batchMode
    ) {
        // Only alive, actual versions are reported; deleted and older versions are left out.
        List<TrackedObject> actualScenarioVersions = getActualB2bScenarioVersions(agreementTrackedObject, batchMode);

        // A null filter, or one with no Cloud TPM objects, skips the MAG and MIG lookup entirely.
        boolean hasCloudTpmObjectsInFilter = cpiTrackedObjectsSynchronizationFilter != null
            && cpiTrackedObjectsSynchronizationFilter.hasAnyCloudTpmObjects();

        if (hasCloudTpmObjectsInFilter) {
            // Looks up the MAG and MIG children of the reported scenario versions within the
            // agreement's organization.
            List<TrackedObject> magAndMigTrackedObjects = findMagAndMigTrackedObjects(
                Utils.getValuesList(actualScenarioVersions, AbstractEntity::getId), agreementTrackedObject.getOrganizationId()
            );
            for (TrackedObject magAndMigTrackedObject : magAndMigTrackedObjects) {
                // Each child becomes a reference in the shared set, so the extra synchronization
                // round picks it up even though no scenario changed.
                tpmObjectReferencesThatShouldBeSynchronized.add(toTpmObjectReference(magAndMigTrackedObject));
            }
        }

        List<CttObjectSynchronizationResult> results = new ArrayList<>();
        // Every actual version is reported with the same flags and no download figures.
        for (TrackedObject scenarioVersion : actualScenarioVersions) {
            results.add(new CttObjectSynchronizationResult(
                scenarioVersion.getId(),
                null,
                scenarioVersion.getName(),
                scenarioVersion.getObjectType(),
                scenarioVersion.getGroupId(),
                false,
                true,
                false
            ));
        }
        return results;
    }

    /**
     * Defines the ordering of B2B scenario versions inside one group:
     * version number first, and last change date as a tie-breaker.
     */
    private static final Comparator<TrackedObject> B2B_SCENARIO_VERSION_COMPARATOR = Comparator
        .<TrackedObject>comparingInt(trackedObject -> trackedObject.getDeserializedAdditionalData().getVersionNumber())
        .thenComparing(TrackedObject::getLastChangeDate, Comparator.nullsFirst(Comparator.naturalOrder()));

    /**
     * Loads locally known B2B scenario versions for one agent and keeps the versions that
     * belong to the given Cloud B2B agreement. The result is grouped by scenario name.
     */
    private Map<String, List<TrackedObject>> getGroupNameToB2bScenarioVersions(TrackedObject agreementTrackedObject, boolean batchMode) {
        // The LinkedHashMap keeps scenario names in the order the search returned them.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = buildAgentB2bScenarioSearchCriteria(agreementTrackedObject);
        return findB2bScenarioVersionsOfAgreement(trackedObjectSearchCriteria, agreementTrackedObject, batchMode)
            .stream()
            .collect(Collectors.groupingBy(TrackedObject::getName, LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * Loads only the actual non-deleted B2B scenario versions of the given Cloud B2B agreement.
     * Used by the re-emit path when nothing changed.
     */
    private List<TrackedObject> getActualB2bScenarioVersions(TrackedObject agreementTrackedObject, boolean batchMode) {
        // The alive actual version option limits the search to current, non-deleted versions.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = buildAgentB2bScenarioSearchCriteria(agreementTrackedObject);
        trackedObjectSearchCriteria.useAliveActualVersion();
        return findB2bScenarioVersionsOfAgreement(trackedObjectSearchCriteria, agreementTrackedObject, batchMode);
    }

    /**
     * The criteria cover organization, agent and scenario type only; the agreement match is
     * applied afterwards in memory.
     */
    private TrackedObjectSearchCriteria buildAgentB2bScenarioSearchCriteria(TrackedObject agreementTrackedObject) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agreementTrackedObject.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agreementTrackedObject.getAgentId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_B2B_SCENARIO));
        return trackedObjectSearchCriteria;
    }

    private List<TrackedObject> findB2bScenarioVersionsOfAgreement(
        TrackedObjectSearchCriteria trackedObjectSearchCriteria, TrackedObject agreementTrackedObject, boolean batchMode
    ) {
        // A scenario belongs to the agreement when its stored cloud agreement id equals the
        // agreement tracked object's name.
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode).stream()
            .filter(trackedObject -> agreementTrackedObject.getName().equals(
                trackedObject.getDeserializedAdditionalData().getCloudAgreementId()
            ))
            .toList();
    }

    private void insertTrackedObjectWithDependencies(TrackedObject trackedObject, BlobStoreEntry payloadEntry, boolean batchMode) throws IOException {
        // Without a payload entry only the tracked row is inserted, and its additional data is not
        // serialized first.
        if (payloadEntry != null) {
            // Compression happens before the insert so the stored bytes are compressed; the bytes
            // are then cleared from the in-memory entry.
            payloadEntry.compress();
            blobStoreEntryDao.insert(payloadEntry, batchMode);
            payloadEntry.clearPayload();

            trackedObject.serializeAdditionalData();
        }

        trackedObjectDao.insert(trackedObject, batchMode);
    }

    private void createNewVersionAndUpdatePrevious(
        TrackedObject lastRegisteredTrackedObjectVersion,
        TrackedObject trackedObject,
        BlobStoreEntry payloadEntry,
        ProductLicense productLicense,
        boolean batchMode
    ) throws IOException, LicenseException {
        // The new version points back to the last registered one and joins its group.
        trackedObject.setPreviousVersionId(lastRegisteredTrackedObjectVersion.getId());
        trackedObject.setGroupId(lastRegisteredTrackedObjectVersion.getGroupId());
        // A previous revision of 3 gives the new version revision 4.
        trackedObject.setRevision(lastRegisteredTrackedObjectVersion.getRevision() + 1);

        insertTrackedObjectWithDependencies(trackedObject, payloadEntry, batchMode);

        // The old version gets its forward link only after the new one is inserted, so the link is
        // written once the row it points to exists.
        lastRegisteredTrackedObjectVersion.setNextVersionId(trackedObject.getId());
        lastRegisteredTrackedObjectVersion.serializeAdditionalData();
        trackedObjectDao.update(lastRegisteredTrackedObjectVersion, batchMode);
        // Pruning old versions under the license runs last, after both rows of the chain are
        // written.
        trackedObjectsVersionManagementService.deleteOldVersionsIfNecessary(trackedObject, productLicense, batchMode);
    }

    private TpmDownloadResult downloadAggregatedTpmObject(TrackedObject newVersionObject, List<TpmCertificate> certificates, Agent agent) {
        // Only the retrieval is timed, in nanoseconds; serialization is not counted.
        long startTime = System.nanoTime();
        AggregatedTpmObject aggregatedTpmObject = cloudTpmRetriever.retrieveAggregatedTpmObject(newVersionObject, agent);
        if (aggregatedTpmObject != null) {
            // Certificates are attached before serialization, so they belong to the payload and
            // take part in the comparison.
            aggregatedTpmObject.setCertificates(certificates);
        }
        long downloadTime = System.nanoTime() - startTime;
        PayloadDownloadResult payloadDownloadResult;
        try {
            // A null aggregated object is serialized by Jackson as the text null, which still
            // gives a payload string to compare and store.
            payloadDownloadResult = CloudTpmTrackedObjectsFactory.createPayloadDownloadResult(jsonMapper.writeValueAsString(aggregatedTpmObject), downloadTime);
        } catch (JacksonException e) {
            // Serialization failures are rethrown as ApplicationException, ending this object's
            // synchronization.
            throw new ApplicationException(e);
        }
        return new TpmDownloadResult(aggregatedTpmObject, payloadDownloadResult);
    }

    private void linkTrackedObjectWithBlobStoreEntry(TrackedObject trackedObject, BlobStoreEntry blobStoreEntry) {
        // Both the id and the entry are set, so later inserts and comparisons reach the payload
        // through the tracked object.
        trackedObject.setPayloadId(blobStoreEntry.getId());
        trackedObject.setPayloadEntry(blobStoreEntry);
    }

    private boolean updateCurrentVersionIfObjectsAreEffectivelyEqual(
        BlobStoreEntry oldPayloadEntry,
        TrackedObject oldTrackedObjectVersion,
        TrackedObject newTrackedObjectVersion,
        boolean batchMode
    ) throws IOException {
        // A difference in the deleted flag always rules out effective equality, so a new version
        // is created.
        if (oldTrackedObjectVersion.isDeleted() != newTrackedObjectVersion.isDeleted()) {
            return false;
        }
        // The stored payload is loaded here only when the caller did not load it already, as
        // happens when the pair type arrived preset.
        if (oldPayloadEntry == null) {
            oldPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                oldTrackedObjectVersion.getPayloadId(), oldTrackedObjectVersion.getOrganizationId(), batchMode
            );
            oldPayloadEntry.stringifyPayload();
        }
        String oldPayload = oldPayloadEntry.getStringifiedPayload();

        BlobStoreEntry newPayloadEntry = newTrackedObjectVersion.getPayloadEntry();
        newPayloadEntry.stringifyPayload();
        String newPayload = newPayloadEntry.getStringifiedPayload();

        // Only an effectively equal payload leads to rewriting the current version; otherwise the
        // caller creates a new version.
        if (areObjectsEffectivelyEqual(newTrackedObjectVersion.getObjectType(), oldPayload, newPayload)) {
            updateCurrentVersion(oldTrackedObjectVersion, newTrackedObjectVersion, oldPayloadEntry, newPayload, batchMode);
            return true;
        } else {
            return false;
        }
    }

    private void updateCurrentVersion(
        TrackedObject oldTrackedObjectVersion,
        TrackedObject newTrackedObjectVersion,
        BlobStoreEntry oldPayloadEntry,
        String newPayload,
        boolean batchMode
    ) throws LicenseException, IOException {
        // The stored blob keeps its id and receives the new payload; a compressed entry is
        // compressed again after its flag is cleared.
        oldPayloadEntry.setPayload(newPayload.getBytes(StandardCharsets.UTF_8));
        if (oldPayloadEntry.isCompressed()) {
            oldPayloadEntry.setCompressed(false);
            oldPayloadEntry.compress();
        }
        blobStoreEntryDao.update(oldPayloadEntry, batchMode);

        oldTrackedObjectVersion.setChangeBy(newTrackedObjectVersion.getChangeBy());
        oldTrackedObjectVersion.setLastChangeDate(newTrackedObjectVersion.getLastChangeDate());
        // The revision goes up although no new row is created; a stored revision of 3 becomes 4.
        oldTrackedObjectVersion.setRevision(oldTrackedObjectVersion.getRevision() + 1);
        // If the utils service reports that it wrote nothing, the row is updated here so the new
        // author, date and revision are kept.
        boolean updated = cloudTpmSynchronizationUtilsService.updateIfNecessary(newTrackedObjectVersion, oldTrackedObjectVersion, batchMode);
        if (!updated) {
            trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
        }
    }

    private boolean areObjectsEffectivelyEqual(TrackedObjectType trackedObjectType, String oldPayload, String newPayload) {
        // B2B scenarios are compared through the XML diff; every other type is compared as text
        // with modifiedBy and modifiedAt values removed.
        if (trackedObjectType == TrackedObjectType.CLOUD_B2B_SCENARIO) {
            return !cloudB2BScenarioPayloadsDiffer(oldPayload, newPayload);
        } else {
            String oldPayloadWithRemovedModifiedFields = removeAllModifiedByAndModifiedAtFields(oldPayload);
            String newPayloadWithRemovedModifiedFields = removeAllModifiedByAndModifiedAtFields(newPayload);
            return oldPayloadWithRemovedModifiedFields.equals(newPayloadWithRemovedModifiedFields);
        }
    }

    /**
     * Compares B2B scenario payloads as XML and falls back to a plain text comparison if the XML comparison fails.
     */
    private boolean cloudB2BScenarioPayloadsDiffer(String oldPayload, String newPayload) {
        try {
            // Both payloads are compared as XML bytes in UTF-8; the report says whether any
            // difference exists.
            DiffReport diffReport = diffHelper.compareAndBuildReport(
                oldPayload.getBytes(StandardCharsets.UTF_8), newPayload.getBytes(StandardCharsets.UTF_8), FileType.XML
            );
            return diffReport.isDiffExists();
        } catch (Exception ex) {
            log.warn(
                "Couldn't compare the payloads of a {} as XML, comparing them as text instead. Cause: {}",
                TrackedObjectType.CLOUD_B2B_SCENARIO, ExceptionUtils.getRootCauseMessage(ex), ex
            );
            // On any failure of the XML comparison, the payloads count as different whenever their
            // text differs at all.
            return !oldPayload.equals(newPayload);
        }
    }

    private String removeAllModifiedByAndModifiedAtFields(String payload) {
        // The first pattern empties the quoted value after modifiedBy and the second drops the
        // digits after modifiedAt, also when the quotes are backslash-escaped. For example,
        // {"modifiedBy":"u1","modifiedAt":123} becomes {"modifiedBy":"","modifiedAt":}. Values
        // containing quotes or backslashes, and quoted timestamps, are left unchanged.
        return payload
            .replaceAll("(\\\\?\"modifiedBy\\\\?\"\\s*:\\s*\\\\?\")([^\"\\\\]*)(\\\\?\")", "$1$3")
            .replaceAll("(\\\\?\"modifiedAt\\\\?\"\\s*:\\s*)(\\d*)", "$1");
    }

    private List<TrackedObject> findMagAndMigTrackedObjects(List<String> b2bScenarioTrackedObjectIds, String organizationId) {
        // The map's parent keys are dropped, and the children of all scenarios are flattened into
        // one list.
        return trackedObjectSearchService.getParentIdToTrackedObjectsChildrenMap(
                b2bScenarioTrackedObjectIds, List.of(TrackedObjectType.CLOUD_MAG, TrackedObjectType.CLOUD_MIG), organizationId
        ).values().stream()
        .flatMap(Collection::stream)
        .toList();
    }

    /**
     * Builds a reference from the stored object's external ids and version; the TPM type comes
     * from the reverse mapping of its tracked type.
     */
    private TpmObjectReference toTpmObjectReference(TrackedObject trackedObject) {
        TpmObjectReference tpmObjectReference = new TpmObjectReference();
        tpmObjectReference.setObjectVersion(trackedObject.getVersion());
        tpmObjectReference.setTpmObjectType(
            CloudTpmTrackedObjectConstants.TRACKED_OBJECT_TYPE_TO_TPM_OBJECT_TYPE.get(trackedObject.getObjectType())
        );
        tpmObjectReference.setObjectId(trackedObject.getExternalId());
        tpmObjectReference.setObjectVersionId(trackedObject.getExternalVersionId());
        tpmObjectReference.setExternalCorrelationId(trackedObject.getCorrelationExternalId());
        tpmObjectReference.setExternalCorrelationVersionId(trackedObject.getCorrelationExternalVersionId());
        return tpmObjectReference;
    }
}
