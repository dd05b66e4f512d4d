/*
 * Synchronizes API Management objects (API proxies and key-value maps) with stored tracked-object
 * versions, and records how each object changed during one agent synchronization run.
 * syncApiManagementObjects first calls prepareApiProxyForSync, which downloads the proxy or reads
 * its stored archive and may turn an UNDEFINED pair into OBJECT_IS_UPDATED or
 * OBJECT_IS_NOT_UPDATED. It then switches on the pair type to write blob payloads, versions, tags,
 * events and Git content. Key-value maps are fetched inside the switch branches instead. Inner
 * proxy objects go through syncApiProxyInnerObject, which fills two id lists that
 * addLinksBetweenApiProxyAndChildren later turns into parent-child links. The per-run settings
 * come from a Hazelcast map keyed by synchronization id.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt;

import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.changetracking.synchronization.execution.git.ApiManagementGitRepositoryManagementService;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.LoadedApiManagementObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiManagementObjectModel;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiProxyModel;
import com.garravan.irt.common.model.apimanagementobjectmodel.KeyValueMapModel;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.model.event.TrackedObjectDeletedEvent;
import com.garravan.irt.common.model.event.TrackedObjectUpdatedEvent;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.eclipse.jgit.api.Git;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Stateless apart from its injected collaborators, so one instance serves concurrent
 * synchronizations; per-run state travels in the arguments and in the shared Hazelcast map.
 */
@Service
@Slf4j
public class ApiManagementTrackedObjectSynchronizationService {

    /**
     * Remote clients used only by loadApiProxy and loadKeyValueMap; both are called with a request
     * context built from the agent for each download.
     */
    private final ApiProxyObjectClient apiProxyObjectClient;
    private final KeyMapEntriesClient keyMapEntriesClient;
    /**
     * Data access for tracked objects and blob entries; every call in this class passes batchMode
     * true.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RequestContextCreationService requestContextCreationService;
    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;
    private final ApiManagementGitRepositoryManagementService apiManagementGitRepositoryManagementService;
    /**
     * Gives access to the cluster-wide map holding the CttSynchronizationResult of each run, which
     * supplies tagging rules and the forcible-sync and Git-initialization flags.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * The "jsonObjectMapper" bean, used only to render a downloaded key-value map as
     * pretty-printed JSON bytes.
     */
    private final ObjectMapper jsonMapper;

    private final ApplicationEventPublisher eventPublisher;

    private final TaggingService taggingService;

    /**
     * Carries what prepareApiProxyForSync produced: the loaded model (null when nothing was
     * loaded) and the payload size of the last stored version or archive (0 when none was read).
     */
    private record ApiProxyPreparationResult(LoadedApiManagementObjectResult loadedApiManagementObjectResult,
                                             long lastRegisteredObjectVersionPayloadSize) {

        /**
         * A single shared instance stands for "nothing loaded", so callers must null-check
         * loadedApiManagementObjectResult before use.
         */
        private static final ApiProxyPreparationResult EMPTY = new ApiProxyPreparationResult(null, 0L);

        static ApiProxyPreparationResult empty() {
            return EMPTY;
        }
    }

    public ApiManagementTrackedObjectSynchronizationService(
        ApiProxyObjectClient apiProxyObjectClient,
        KeyMapEntriesClient keyMapEntriesClient,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        RequestContextCreationService requestContextCreationService,
        TrackedObjectsVersionManagementService trackedObjectsVersionManagementService,
        ApiManagementGitRepositoryManagementService apiManagementGitRepositoryManagementService,
        HazelcastInstance hazelcastInstance,
        ApplicationEventPublisher eventPublisher,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper,
        TaggingService taggingService
    ) {
        this.apiProxyObjectClient = apiProxyObjectClient;
        this.keyMapEntriesClient = keyMapEntriesClient;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.requestContextCreationService = requestContextCreationService;
        this.trackedObjectsVersionManagementService = trackedObjectsVersionManagementService;
        this.apiManagementGitRepositoryManagementService = apiManagementGitRepositoryManagementService;
        this.hazelcastInstance = hazelcastInstance;
        this.jsonMapper = jsonMapper;
        this.eventPublisher = eventPublisher;
        this.taggingService = taggingService;
    }

    /**
     * Applies one old/new version pair of an API proxy or key-value map and returns the per-object
     * result, or null when the pair type matches no case below. For API proxies,
     * loadedApiProxyResultHolder receives the downloaded proxy whenever a remote load happens, so
     * the caller can reuse it. All DAO writes run in one transaction in batch mode.
     */
    @Transactional
    public CttObjectSynchronizationResult syncApiManagementObjects(String synchronizationId,
                                                                   Agent agent,
                                                                   Git git,
                                                                   ObjectVersionsPair objectVersionsPair,
                                                                   Wrapper<LoadedApiManagementObjectResult> loadedApiProxyResultHolder,
                                                                   ProductLicense productLicense) throws IOException, LicenseException {
        boolean batchMode = true;
        // The run's result object must already be stored under synchronizationId; the branches
        // below read tagging rules and flags from it without a null check.
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        TrackedObjectType objectType;
        // A deleted object may have no new version, so the type then comes from the old one; every
        // other branch needs the new version present.
        if (newTrackedObjectVersion != null) {
            objectType = newTrackedObjectVersion.getObjectType();
        } else {
            objectType = oldTrackedObjectVersion.getObjectType();
        }
        // Must run before the switch, because for API proxies it can rewrite an UNDEFINED pair
        // type to OBJECT_IS_UPDATED or OBJECT_IS_NOT_UPDATED, and the switch reads the type
        // afterwards.
        ApiProxyPreparationResult apiProxyPreparationResult = prepareApiProxyForSync(
            agent, git, objectVersionsPair, objectType, loadedApiProxyResultHolder, synchronizationResult, true
        );
        LoadedApiManagementObjectResult loadedApiManagementObjectResult = apiProxyPreparationResult.loadedApiManagementObjectResult();
        long lastRegisteredObjectVersionPayloadSize = apiProxyPreparationResult.lastRegisteredObjectVersionPayloadSize();
        switch (objectVersionsPair.getType()) {
            // A changed object becomes a new version: its payload blob is built, linked through
            // payloadId, and handed with both versions to the version management service.
            case OBJECT_IS_UPDATED -> {
                BlobStoreEntry payloadEntry;
                // For a proxy, the model was already loaded by prepareApiProxyForSync, since a
                // non-deleted, non-NOT_UPDATED proxy always takes the remote-load path there.
                if (TrackedObjectType.API_PROXY.equals(objectType)) {
                    ApiManagementObjectModel apiProxyModel = loadedApiManagementObjectResult.getApiManagementObjectModel();
                    payloadEntry = createBlobStoreEntryForApiManagementObject(apiProxyModel, agent.getOrganizationId());
                    // The payload id is assigned before versioning so the new version row points
                    // at its blob.
                    newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
                    BlobStoreEntry apiProxyArchive = createBlobStoreEntryForApiProxyArchive(apiProxyModel, agent.getOrganizationId());
                    // The archive id is written into the deserialized additional data and then
                    // serialized, so the base URL and policy flag set during preparation are
                    // stored in the same pass.
                    TrackedObject.AdditionalData additionalData = newTrackedObjectVersion.getDeserializedAdditionalData();
                    additionalData.setApiProxyArchiveId(apiProxyArchive.getId());
                    newTrackedObjectVersion.serializeAdditionalData();
                    // The archive is stored with its bytes first; clearPayload runs only after the
                    // insert.
                    blobStoreEntryDao.insert(apiProxyArchive, batchMode);
                    apiProxyArchive.clearPayload();
                } else {
                    // Key-value maps are not prepared up front, so they are downloaded here for
                    // every updated map.
                    loadedApiManagementObjectResult = loadKeyValueMap(agent, newTrackedObjectVersion.getName());
                    payloadEntry = createBlobStoreEntryForApiManagementObject(loadedApiManagementObjectResult.getApiManagementObjectModel(), agent.getOrganizationId());
                    newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
                }
                log.debug("Creating new version for {} {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName()
                );
                // Receives the new payload entry but no separate insert of it happens in this
                // method, unlike the creation branch.
                trackedObjectsVersionManagementService.createNewVersionAndUpdatePrevious(
                    oldTrackedObjectVersion,
                    newTrackedObjectVersion,
                    payloadEntry,
                    null,
                    productLicense,
                    batchMode
                );
                // Tags are evaluated after the version exists, using the rules of the current run.
                taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), batchMode);
                // The group id comes from the old version, so the new version stays in the same
                // group; the two flags false, false mark an update, as against true, false for a
                // creation and false, true for an unchanged object.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    oldTrackedObjectVersion.getId(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false, false,
                    loadedApiManagementObjectResult.getDownloadTime(),
                    payloadEntry.getPayloadSize()
                );
                // Events are published only for types in the transport-allowed set, so other API
                // Management types are versioned silently.
                if (TrackedObjectType.getApiManagementTypesAllowedForTransport().contains(objectType)) {
                    eventPublisher.publishEvent(new TrackedObjectUpdatedEvent("Synchronization", new Date(), newTrackedObjectVersion, oldTrackedObjectVersion, agent, batchMode));
                }
                // The payload is cleared only after the result has read its payload size.
                payloadEntry.clearPayload();


                // Git is optional: a null repository skips mirroring, and the shared result map
                // and id let the Git service record progress for this run.
                if (git != null) {
                    apiManagementGitRepositoryManagementService.addApiManagementObjectToGitSynchronized(
                        git, newTrackedObjectVersion, loadedApiManagementObjectResult, agent, cttSynchronizationResultMap, synchronizationId
                    );
                }
            }

            // An unchanged object creates no new version; the result reports the new version's id
            // with no previous id.
            case OBJECT_IS_NOT_UPDATED -> {
                // With forcible sync on, the proxy's additional data (base URL and policy flag
                // parsed during preparation) is merged into the current row and written back
                // without creating a version.
                if (TrackedObjectType.API_PROXY.equals(newTrackedObjectVersion.getObjectType()) && synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                    oldTrackedObjectVersion.getDeserializedAdditionalData().mergeAdditionalData(newTrackedObjectVersion.getDeserializedAdditionalData());
                    oldTrackedObjectVersion.serializeAdditionalData();
                    log.debug("Updating current version forcibly for {} {}",
                        oldTrackedObjectVersion.getObjectType().getTitle(),
                        oldTrackedObjectVersion.getName()
                    );
                    trackedObjectDao.updateAdditionalDataById(
                        oldTrackedObjectVersion.getAdditionalData(),
                        oldTrackedObjectVersion.getId(),
                        batchMode
                    );
                }

                // An unchanged map is downloaded only when a Git repository is being initialized,
                // because that is the only consumer of its content here.
                if (!TrackedObjectType.API_PROXY.equals(objectType) && git != null && synchronizationResult.isInitializeGitRepository()) {
                    loadedApiManagementObjectResult = loadKeyValueMap(agent, newTrackedObjectVersion.getName());
                }
                // When nothing was loaded the download time is 0; the payload size is whatever
                // preparation read, and 0L when it read nothing.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    true,
                    loadedApiManagementObjectResult != null ? loadedApiManagementObjectResult.getDownloadTime() : 0,
                    lastRegisteredObjectVersionPayloadSize
                );
                // Unchanged objects reach Git only during repository initialization, so regular
                // runs do not rewrite unchanged folders.
                if (git != null && synchronizationResult.isInitializeGitRepository()) {
                    apiManagementGitRepositoryManagementService.addApiManagementObjectToGitSynchronized(
                        git, newTrackedObjectVersion, loadedApiManagementObjectResult, agent, cttSynchronizationResultMap, synchronizationId
                    );
                }
            }

            // A first-seen object gets its payload blob, its row and its tags inserted directly,
            // with no version chain to update.
            case OBJECT_IS_CREATED -> {
                log.debug("Last version not found for {} {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName()
                );
                BlobStoreEntry payloadEntry;
                // The proxy path is the same as the update branch: payload blob, archive blob, and
                // archive id stored in the additional data.
                if (TrackedObjectType.API_PROXY.equals(objectType)) {
                    ApiManagementObjectModel apiProxyModel = loadedApiManagementObjectResult.getApiManagementObjectModel();
                    payloadEntry = createBlobStoreEntryForApiManagementObject(apiProxyModel, agent.getOrganizationId());
                    newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
                    BlobStoreEntry apiProxyArchive = createBlobStoreEntryForApiProxyArchive(apiProxyModel, agent.getOrganizationId());
                    TrackedObject.AdditionalData additionalData = newTrackedObjectVersion.getDeserializedAdditionalData();
                    additionalData.setApiProxyArchiveId(apiProxyArchive.getId());
                    newTrackedObjectVersion.serializeAdditionalData();
                    blobStoreEntryDao.insert(apiProxyArchive, batchMode);
                    apiProxyArchive.clearPayload();
                } else {
                    loadedApiManagementObjectResult = loadKeyValueMap(agent, newTrackedObjectVersion.getName());
                    payloadEntry = createBlobStoreEntryForApiManagementObject(loadedApiManagementObjectResult.getApiManagementObjectModel(), agent.getOrganizationId());
                    newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
                }
                // Here the payload blob is inserted explicitly before the tracked object row that
                // references it by payloadId.
                blobStoreEntryDao.insert(payloadEntry, batchMode);
                payloadEntry.clearPayload();
                // The row is inserted before tagging, so tag evaluation works on a stored object.
                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);
                taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), batchMode);
                // The group id comes from the new version, since no previous version exists to
                // supply one.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(),
                    true,
                    false,
                    loadedApiManagementObjectResult.getDownloadTime(),
                    payloadEntry.getPayloadSize()
                );
                if (git != null) {
                    apiManagementGitRepositoryManagementService.addApiManagementObjectToGitSynchronized(
                        git, newTrackedObjectVersion, loadedApiManagementObjectResult, agent, cttSynchronizationResultMap, synchronizationId
                    );
                }
                if (TrackedObjectType.getApiManagementTypesAllowedForTransport().contains(objectType)) {
                    eventPublisher.publishEvent(new TrackedObjectCreatedEvent("Synchronization", new Date(), newTrackedObjectVersion, agent, batchMode));
                }
            }

            // Deletion is a soft delete: the old version is flagged and updated in place, and no
            // payload is touched.
            case OBJECT_IS_DELETED -> {
                log.debug("Marking {} object {} as deleted.", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName());
                oldTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
                if (TrackedObjectType.getApiManagementTypesAllowedForTransport().contains(objectType)) {
                    eventPublisher.publishEvent(new TrackedObjectDeletedEvent("Synchronization", new Date(), oldTrackedObjectVersion, agent, batchMode));
                }
                // This constructor form takes no download time or payload size; the trailing true
                // marks the deletion.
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
                // The object's folder is removed from the Git repository when one is in use.
                if (git != null) {
                    apiManagementGitRepositoryManagementService.deleteFolderFromGitRepository(git, oldTrackedObjectVersion, agent);
                }
            }
        }
        return cttObjectSynchronizationResult;
    }

    /**
     * Applies one version pair for an object inside an API proxy, whose payload entry is already
     * attached to the new version. Ids of stored inner objects are appended to insertedResourceIds
     * or existedResourceIds, which addLinksBetweenApiProxyAndInnerObjects later links to the
     * proxy. Unlike the top-level method, events are always published here, regardless of type.
     */
    @Transactional
    public CttObjectSynchronizationResult syncApiProxyInnerObject(ObjectVersionsPair objectVersionsPair,
                                                                  List<String> insertedResourceIds,
                                                                  List<String> existedResourceIds,
                                                                  ProductLicense productLicense,
                                                                  Agent agent) throws IOException, LicenseException {
        boolean batchMode = true;
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED -> {
                log.debug("Creating new version for {} {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName()
                );
                // The already attached payload entry is handed to the version service; no tagging
                // is applied to inner objects.
                trackedObjectsVersionManagementService.createNewVersionAndUpdatePrevious(
                    oldTrackedObjectVersion,
                    newTrackedObjectVersion,
                    newTrackedObjectVersion.getPayloadEntry(),
                    null,
                    productLicense,
                    batchMode
                );
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    oldTrackedObjectVersion.getId(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false, false,
                    false
                );
                // The new version's id is recorded as inserted, so the links step can attach it to
                // both the new and the existing proxy version.
                insertedResourceIds.add(newTrackedObjectVersion.getId());
                eventPublisher.publishEvent(new TrackedObjectUpdatedEvent("Synchronization", new Date(), newTrackedObjectVersion, oldTrackedObjectVersion, agent, batchMode));
            }

            // Nothing is written for an unchanged inner object; only its bookkeeping changes.
            case OBJECT_IS_NOT_UPDATED -> {
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    true,
                    false
                );
                // The old version's id is recorded, because that is the row that stays in storage;
                // the new version is never persisted.
                existedResourceIds.add(oldTrackedObjectVersion.getId());
                // The unused payload of the discarded new version is cleared.
                newTrackedObjectVersion.getPayloadEntry().clearPayload();
            }

            case OBJECT_IS_CREATED -> {
                log.debug("Last version not found for {} {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName()
                );
                // The payload blob is inserted first, then cleared, then the row referencing it is
                // inserted.
                blobStoreEntryDao.insert(newTrackedObjectVersion.getPayloadEntry(), batchMode);
                newTrackedObjectVersion.getPayloadEntry().clearPayload();
                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(),
                    true,
                    false,
                    false
                );
                // Only created or updated ids go into insertedResourceIds; deleted inner objects
                // are added to neither list.
                insertedResourceIds.add(newTrackedObjectVersion.getId());
                eventPublisher.publishEvent(new TrackedObjectCreatedEvent("Synchronization", new Date(), newTrackedObjectVersion, agent, batchMode));
            }

            // Soft delete as in the top-level method, with an event always published.
            case OBJECT_IS_DELETED -> {
                log.debug("Marking {} object {} as deleted.", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName());
                oldTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
                eventPublisher.publishEvent(new TrackedObjectDeletedEvent("Synchronization", new Date(), oldTrackedObjectVersion, agent, batchMode));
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
     * Adds parent-child links for a synchronized proxy and swallows any failure after logging it,
     * so a link error does not abort the caller. When needToAddToExistedTrackedObjects is true,
     * the old proxy version receives links to newly inserted inner objects only. Otherwise the new
     * proxy version receives links to both inserted and existing inner objects.
     */
    public void addLinksBetweenApiProxyAndChildren(ObjectVersionsPair newAndOldObjectState,
                                                   boolean needToAddToExistedTrackedObjects,
                                                   List<String> insertedInnerObjectIds,
                                                   List<String> existedInnerObjectIds) {
        try {
            if (needToAddToExistedTrackedObjects) {
                addLinksBetweenApiProxyAndInnerObjects(null, newAndOldObjectState.getOldVersionObject(), insertedInnerObjectIds, existedInnerObjectIds);
            } else {
                addLinksBetweenApiProxyAndInnerObjects(newAndOldObjectState.getNewVersionObject(), null, insertedInnerObjectIds, existedInnerObjectIds);
            }
        } catch (Exception ex) {
            // The log message names the new version object, which is null for a pair that has
            // none.
            log.error(
                String.format(
                    "Error occurred while adding links between Api Proxy %s and inner objects. Cause: %s",
                    newAndOldObjectState.getNewVersionObject(),
                    ExceptionUtils.getRootCauseMessage(ex)
                ),
                ex
            );
        }
    }

    /**
     * Either proxy argument may be null and is then skipped. Example: with a new proxy P, existing
     * ids [a] and inserted ids [b, c], links P→a, P→b and P→c are requested. With an existing
     * proxy Q and the same lists, only Q→b and Q→c are requested.
     */
    @Transactional
    public void addLinksBetweenApiProxyAndInnerObjects(TrackedObject insertedApiProxy,
                                                       TrackedObject existedApiProxy,
                                                       List<String> insertedInnerObjectIds,
                                                       List<String> existedInnerObjectIds) {
        boolean batchMode = true;
        if (insertedApiProxy != null) {
            for (String existedInnerObjectId : existedInnerObjectIds) {
                addLinksBetweenApiProxyAndInnerObject(insertedApiProxy.getId(), existedInnerObjectId, batchMode);
            }

            for (String insertedInnerObjectId : insertedInnerObjectIds) {
                addLinksBetweenApiProxyAndInnerObject(insertedApiProxy.getId(), insertedInnerObjectId, batchMode);
            }
        }

        // An existing proxy already links to the unchanged inner objects, so only the new ones are
        // added.
        if (existedApiProxy != null) {
            for (String insertedInnerObjectId : insertedInnerObjectIds) {
                addLinksBetweenApiProxyAndInnerObject(existedApiProxy.getId(), insertedInnerObjectId, batchMode);
            }
        }
    }

    /**
     * Creates one parent-child link stamped with the current time, unless a link with the same
     * parent and child already exists, so repeated calls do not add duplicates.
     */
    private void addLinksBetweenApiProxyAndInnerObject(String insertedApiProxyId, String insertedInnerObjectId, boolean batchMode) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink();
        trackedObjectToTrackedObjectLink.setParentId(insertedApiProxyId);
        trackedObjectToTrackedObjectLink.setChildId(insertedInnerObjectId);
        trackedObjectToTrackedObjectLink.setCreationDate(new Date());
        if (!trackedObjectDao.isLinkToTrackedObjectExists(trackedObjectToTrackedObjectLink, batchMode)) {
            trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
        }
    }

    /**
     * Downloads the proxy bundle for the agent and wraps it in an ApiProxyModel together with the
     * download duration in nanoseconds.
     */
    private LoadedApiManagementObjectResult loadApiProxy(Agent agent, String apiProxyName) {
        log.debug("#loadApiProxy(Agent agent, String technicalName): {}, {}", agent, apiProxyName);
        // Only the remote call is timed; model creation and logging come after the second nanoTime
        // reading.
        long startTime = System.nanoTime();
        byte[] apiProxy = apiProxyObjectClient.downloadApiProxy(requestContextCreationService.createRequestContext(agent), apiProxyName);
        long downloadTime = System.nanoTime() - startTime;
        ApiProxyModel apiProxyModel = ApiProxyModel.create(apiProxyName, apiProxy);
        // The else-if chain logs only the highest threshold crossed: 52,428,800, 10,485,760 or
        // 1,048,576 bytes. For example, a 12 MiB bundle logs only the 10Mb message, and bundles of
        // 1 MiB or less log nothing.
        if (apiProxy.length > 50 * 1024 * 1024) {
            log.info("Api proxy larger than 50Mb was found.");
        } else if (apiProxy.length > 10 * 1024 * 1024) {
            log.info("Api proxy larger than 10Mb was found.");
        } else if (apiProxy.length > 1024 * 1024) {
            log.info("Api proxy larger than 1Mb was found.");
        }
        LoadedApiManagementObjectResult loadedApiProxyResult = new LoadedApiManagementObjectResult();
        loadedApiProxyResult.setDownloadTime(downloadTime);
        loadedApiProxyResult.setApiManagementObjectModel(apiProxyModel);
        return loadedApiProxyResult;
    }

    /**
     * Loads what a non-deleted API proxy needs before the main switch, choosing between a remote
     * download, the stored archive, or nothing. Any other type, and any deletion, yields the empty
     * result. It may also resolve an UNDEFINED pair type by comparing against the last stored
     * version. Parsed proxy data is set only on the deserialized additional data of the new
     * version, and later steps serialize it.
     */
    private ApiProxyPreparationResult prepareApiProxyForSync(Agent agent,
                                                             Git git,
                                                             ObjectVersionsPair objectVersionsPair,
                                                             TrackedObjectType objectType,
                                                             Wrapper<LoadedApiManagementObjectResult> loadedApiProxyResultHolder,
                                                             CttSynchronizationResult synchronizationResult,
                                                             boolean batchMode) throws IOException {
        // Key-value maps and deleted proxies need no preparation here, so both fall through to the
        // empty result.
        if (TrackedObjectType.API_PROXY.equals(objectType) && !ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(objectVersionsPair.getType())) {
            TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
            TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
            boolean isNotUpdated = ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED.equals(objectVersionsPair.getType());
            // Git needs the content when the object changed, or when a repository is being
            // initialized even for an unchanged object.
            boolean needsGitSync = git != null && (!isNotUpdated || synchronizationResult.isInitializeGitRepository());
            // Forcible sync re-parses an unchanged proxy so its base URL and policy flag can be
            // refreshed.
            boolean needsForcibleAdditionalDataUpdate = isNotUpdated && synchronizationResult.isSynchronizeTrackedObjectsForcibly();
            // A stored archive lets an unchanged proxy be read locally; a missing old version, as
            // for a created object, gives no archive id.
            String storedArchiveId = oldTrackedObjectVersion != null
                ? oldTrackedObjectVersion.getDeserializedAdditionalData().getApiProxyArchiveId()
                : null;
            // Any type other than NOT_UPDATED always downloads. An unchanged proxy downloads only
            // when its content is needed and no archive was stored. Example: NOT_UPDATED, Git
            // initialization on, archive id null gives true; the same with archive id "x" gives
            // false and takes the stored-archive branch.
            boolean needsRemoteLoad = !isNotUpdated
                || ((needsGitSync || needsForcibleAdditionalDataUpdate) && storedArchiveId == null);
            if (needsRemoteLoad) {
                LoadedApiManagementObjectResult loadedApiManagementObjectResult = loadApiProxy(agent, newTrackedObjectVersion.getName());
                // The holder is filled only on a remote download, never from the stored archive.
                loadedApiProxyResultHolder.setItem(loadedApiManagementObjectResult);
                long lastRegisteredObjectVersionPayloadSize = 0;
                // An UNDEFINED pair is decided here: the old payload is fetched so
                // checkIfApiProxyHasNewerVersion can compare bytes when the change dates are
                // missing. This path requires an old version with a stored payload.
                if (ObjectVersionsPair.Type.UNDEFINED.equals(objectVersionsPair.getType())) {
                    BlobStoreEntry lastRegisteredObjectVersionPayload = blobStoreEntryDao.getByIdAndOrganizationId(
                        oldTrackedObjectVersion.getPayloadId(),
                        agent.getOrganizationId(),
                        batchMode
                    );
                    oldTrackedObjectVersion.setPayloadEntry(lastRegisteredObjectVersionPayload);
                    // The pair type is overwritten in place, which the caller's switch then reads.
                    if (checkIfApiProxyHasNewerVersion(oldTrackedObjectVersion, newTrackedObjectVersion, loadedApiManagementObjectResult)) {
                        objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
                    } else {
                        objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED);
                    }
                    // Only the UNDEFINED path reports the old payload size; for other types it
                    // stays 0.
                    lastRegisteredObjectVersionPayloadSize = lastRegisteredObjectVersionPayload.getPayloadSize();
                }
                // The cast holds because this method only runs for the API_PROXY type and
                // loadApiProxy always builds an ApiProxyModel.
                ApiProxyModel apiProxyModel = (ApiProxyModel) loadedApiManagementObjectResult.getApiManagementObjectModel();
                ApiProxyModel.ParsedApiProxyData parsedApiProxyData = apiProxyModel.parseApiProxy();
                newTrackedObjectVersion.getDeserializedAdditionalData().setApiProxyBaseUrl(parsedApiProxyData.basePathUrl());
                newTrackedObjectVersion.getDeserializedAdditionalData().setHasGarravanPolicies(parsedApiProxyData.hasGarravanPolicies());
                return new ApiProxyPreparationResult(loadedApiManagementObjectResult, lastRegisteredObjectVersionPayloadSize);
            } else if (storedArchiveId != null && (needsGitSync || needsForcibleAdditionalDataUpdate)) {
                BlobStoreEntry storedArchive = blobStoreEntryDao.getByIdAndOrganizationId(
                    storedArchiveId,
                    agent.getOrganizationId(),
                    batchMode
                );
                // The model is rebuilt from the archive bytes under the new version's name; no
                // download time is set on this result.
                ApiProxyModel storedApiProxyModel = ApiProxyModel.create(newTrackedObjectVersion.getName(), storedArchive.getPayload());
                LoadedApiManagementObjectResult loadedApiManagementObjectResult = new LoadedApiManagementObjectResult();
                loadedApiManagementObjectResult.setApiManagementObjectModel(storedApiProxyModel);
                // Parsed data is refreshed only for forcible sync, since Git initialization alone
                // does not update additional data.
                if (needsForcibleAdditionalDataUpdate) {
                    ApiProxyModel.ParsedApiProxyData parsedApiProxyData = storedApiProxyModel.parseApiProxy();
                    newTrackedObjectVersion.getDeserializedAdditionalData().setApiProxyBaseUrl(parsedApiProxyData.basePathUrl());
                    newTrackedObjectVersion.getDeserializedAdditionalData().setHasGarravanPolicies(parsedApiProxyData.hasGarravanPolicies());
                }
                // The reported size is that of the archive entry, which feeds the unchanged-object
                // result.
                return new ApiProxyPreparationResult(loadedApiManagementObjectResult, storedArchive.getPayloadSize());
            } else {
                // An unchanged proxy with no Git or forcible need loads nothing.
                return ApiProxyPreparationResult.empty();
            }
        }
        return ApiProxyPreparationResult.empty();
    }

    /**
     * Downloads a key-value map, renders it as pretty-printed JSON bytes and wraps it in a
     * KeyValueMapModel with the download time in nanoseconds. A null map from the client is turned
     * into an ApplicationException.
     */
    private LoadedApiManagementObjectResult loadKeyValueMap(Agent agent, String keyValueMapName) {
        log.debug("#loadKeyValueMap(Agent agent, String keyValueMapName): {}, {}", agent, keyValueMapName);
        long startTime = System.nanoTime();
        Map<String, String> keyToValueMap = keyMapEntriesClient.getKeyToValueMap(keyValueMapName, requestContextCreationService.createRequestContext(agent));
        long downloadTime = System.nanoTime() - startTime;

        if (keyToValueMap == null) {
            log.error(String.format("Can't download key value map %s", keyValueMapName));
            throw new ApplicationException(String.format("Can't download key value map %s", keyValueMapName));
        }

        byte[] keyValueMap;
        try {
            // Pretty printing fixes the byte layout, which is what gets stored as the payload and
            // mirrored to Git.
            keyValueMap = jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(keyToValueMap);
        } catch (JacksonException ex) {
            // The exception message embeds the whole map contents, and the Jackson exception is
            // not attached as its cause.
            throw new ApplicationException(String.format("Cannot serialize keyToValueMap %s", keyToValueMap));
        }
        KeyValueMapModel keyValueMapModel = KeyValueMapModel.create(keyValueMapName, keyValueMap);

        // Same size thresholds as for proxies, applied to the serialized JSON length rather than
        // the number of entries.
        if (keyValueMap.length > 50 * 1024 * 1024) {
            log.info("KeyValue Map larger than 50Mb was found.");
        } else if (keyValueMap.length > 10 * 1024 * 1024) {
            log.info("KeyValue Map larger than 10Mb was found.");
        } else if (keyValueMap.length > 1024 * 1024) {
            log.info("KeyValue Map larger than 1Mb was found.");
        }

        LoadedApiManagementObjectResult loadedApiManagementObjectResult = new LoadedApiManagementObjectResult();
        loadedApiManagementObjectResult.setDownloadTime(downloadTime);
        loadedApiManagementObjectResult.setApiManagementObjectModel(keyValueMapModel);
        return loadedApiManagementObjectResult;
    }

    /**
     * Decides whether the downloaded proxy differs from the last stored version, or whether that
     * version was deleted, which also forces a new version. When both change dates are present the
     * dates decide; otherwise the stored payload must already be attached to
     * lastRegisteredVersion, and it is decompressed and compared byte for byte with the download.
     */
    protected boolean checkIfApiProxyHasNewerVersion(TrackedObject lastRegisteredVersion,
                                                     TrackedObject newTrackedObjectVersion,
                                                     LoadedApiManagementObjectResult loadedApiProxyResult) {
        boolean versionsAreEquals;
        try {
            if (
                newTrackedObjectVersion.getLastChangeDate() != null
                    && lastRegisteredVersion.getLastChangeDate() != null
            ) {
                // Equal dates, or an older new date, count as unchanged. Example: new 10:05
                // against stored 10:00 gives after true, so the versions count as different and
                // the method returns true.
                versionsAreEquals = !newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate());
            } else {
                // This decompresses the stored entry in place before reading its bytes; the
                // comparison assumes that uncompressed form.
                BlobStoreEntry lastRegisteredObjectVersionPayload = lastRegisteredVersion.getPayloadEntry();
                lastRegisteredObjectVersionPayload.decompress();
                versionsAreEquals = Arrays.equals(
                    lastRegisteredObjectVersionPayload.getPayload(),
                    loadedApiProxyResult.getApiManagementObjectModel().getApiManagementObjectModel().getRight()
                );
            }
            // A deleted last version returns true even when the content matches, so a reappearing
            // proxy becomes an update instead of staying deleted.
            return !versionsAreEquals || (lastRegisteredVersion.isDeleted());
        } catch (IOException ex) {
            log.debug("Cannot checkIfApiProxyHasNewerVersion: ", ex);
            // The decompression failure is rethrown as an unchecked ApplicationException after
            // logging at debug level.
            throw new ApplicationException("Cannot checkIfApiProxyHasNewerVersion: ", ex);
        }
    }


    /**
     * Builds an uninserted, compressed TRACKED_OBJECT_PAYLOAD entry from the model's file name and
     * bytes. The caller must set the entry id on the tracked object and decide how it is stored.
     */
    private BlobStoreEntry createBlobStoreEntryForApiManagementObject(ApiManagementObjectModel apiManagementObjectModel,
                                                                      String organizationId) throws IOException {
        MutablePair<String, byte[]> pair = apiManagementObjectModel.getApiManagementObjectModel();
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(pair.getRight());
        // Compression runs after the raw bytes are set, so getPayloadSize read later by the caller
        // reflects whatever compress leaves in the entry.
        payloadEntry.compress();
        payloadEntry.setCreationDate(new Date());
        // The file name is split at its last dot: "orders.json" gives name "orders" and extension
        // "json". A name with no dot keeps the full name and gets an empty extension, following
        // commons-lang behaviour.
        payloadEntry.getDeserializedAdditionalData().setName(StringUtils.substringBeforeLast(pair.getLeft(), "."));
        payloadEntry.getDeserializedAdditionalData().setExtension(StringUtils.substringAfterLast(pair.getLeft(), "."));
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    /**
     * Builds an uninserted API_PROXY_ARCHIVE entry holding the bundled model with a fixed "zip"
     * extension; unlike the payload entry it is not compressed here.
     */
    private BlobStoreEntry createBlobStoreEntryForApiProxyArchive(ApiManagementObjectModel apiProxyModel,
                                                                  String organizationId) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.API_PROXY_ARCHIVE);
        // The bundled bytes stored here are what prepareApiProxyForSync later reads back to
        // rebuild an ApiProxyModel without downloading.
        payloadEntry.setPayload(apiProxyModel.getBundledModel());
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(apiProxyModel.getApiManagementObjectName());
        payloadEntry.getDeserializedAdditionalData().setExtension("zip");
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

}
