/*
 * Reconciles the stored tracked-object versions of one remote versioned object with the versions
 * the remote service now reports, and returns one synchronization result per version it touches.
 * syncVersionedTpmObject drives the flow and hands identity, lookup, fetching, matching, creation,
 * change detection and update to abstract hooks that a subclass fills in. The remote versions are
 * walked first, and each match is taken out of a map of stored versions. Whatever is left in that
 * map afterwards has no remote counterpart and is marked deleted. Finally every version seen is
 * passed to TpmVersionChainLinker, which orders and links them with the subclass comparator.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.TpmObjectVersion;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.model.util.VersionComparator;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.context.ApplicationEventPublisher;

@Slf4j
@RequiredArgsConstructor
public abstract class AbstractCloudTpmVersionedObjectSynchronizationService<V extends TpmObjectVersion> {

    protected final TrackedObjectDao trackedObjectDao;
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final TrackedObjectsSynchronizationProcessManager synchronizationProcessManager;
    /**
     * Used here only when tracked objects are forcibly resynchronized and the stored version is
     * unchanged.
     */
    protected final CloudTpmSynchronizationUtilsService cloudTpmSynchronizationUtilsService;
    protected final TrackedObjectDeletionService trackedObjectDeletionService;
    protected final RequestContextCreationService requestContextCreationService;
    protected final ApplicationEventPublisher eventPublisher;

    /**
     * At least one object in the pair must be non-null; if both are null, resolving groupId throws
     * a NullPointerException. The group id comes from the old object first, and the object type
     * from the new one first. batchMode is passed through to every DAO call. Results appear in
     * this order: remote versions in fetch order, then the stored versions that became deleted.
     */
    public List<CttObjectSynchronizationResult> syncVersionedTpmObject(
        ObjectVersionsPair objectVersionsPair,
        CttSynchronizationResult synchronizationResult,
        Agent agent,
        boolean batchMode
    ) {
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();

        String groupId = oldTrackedObjectVersion != null
            ? oldTrackedObjectVersion.getGroupId()
            : newTrackedObjectVersion.getGroupId();
        String identifier = resolveObjectIdentifier(oldTrackedObjectVersion, newTrackedObjectVersion);
        TrackedObjectType objectType = newTrackedObjectVersion != null
            ? newTrackedObjectVersion.getObjectType()
            : oldTrackedObjectVersion.getObjectType();

        List<TrackedObject> existingTrackedObjects = getExistingVersions(identifier, objectType, agent, batchMode);
        Map<String, TrackedObject> existingVersionMap = buildExistingVersionMap(existingTrackedObjects);

        // Computed once, before any version is created, so versions inserted during the loop below
        // do not change it. Deleted stored versions do not count.
        boolean hasExistingNotDeletedVersions = existingTrackedObjects
            .stream()
            .anyMatch(existingTrackedObject -> !existingTrackedObject.isDeleted());

        // Shortcut for an unchanged pair with neither force flag set. Each stored version, deleted
        // or not, is reported as unchanged with zero metrics, and no request context is built and
        // no remote call is made.
        if (objectVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED
            && !synchronizationResult.isSynchronizeTrackedObjectsForcibly()
            && !synchronizationResult.isSynchronizeVersionedTpmObjectsForcibly()
        ) {
            for (TrackedObject trackedObject : existingVersionMap.values()) {
                cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                    trackedObject.getId(),
                    null,
                    identifier,
                    objectType,
                    groupId,
                    false,
                    true,
                    0L,
                    0L
                ));
            }
            return cttObjectSynchronizationResults;
        }

        // Built only after the shortcut, so unchanged pairs never need one.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // For a deleted pair nothing is fetched, so the remote loop does nothing. Every stored
        // version that is not yet deleted then falls through to the deletion loop.
        List<V> remoteVersions = objectVersionsPair.getType() != ObjectVersionsPair.Type.OBJECT_IS_DELETED
            ? fetchRemoteVersions(requestContext, objectVersionsPair, objectType)
            : Collections.emptyList();

        List<TrackedObject> allTrackedObjectsInGroup = new ArrayList<>();

        // The index is kept so that only the first remote version can count as the creation of a
        // new object.
        for (int i = 0; i < remoteVersions.size(); i++) {
            V remoteVersion = remoteVersions.get(i);
            try {
                // The loop after this one relies on getCurrentVersion removing the matched entry
                // from existingVersionMap. An entry that is not removed would later be marked
                // deleted.
                TrackedObject currentVersion = getCurrentVersion(existingVersionMap, remoteVersion);

                if (currentVersion == null) {
                    NewVersionResult result = createNewVersionFromRemote(
                        remoteVersion, agent, groupId, requestContext, batchMode
                    );
                    currentVersion = result.trackedObject();
                    // Example: no stored versions that are not deleted, and three remote versions.
                    // Only the version at i == 0 is flagged and published as created. If that
                    // first version matches an existing deleted version, it is updated instead and
                    // no creation event is published at all.
                    boolean newObjectCreated = !hasExistingNotDeletedVersions && i == 0;
                    cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                        currentVersion.getId(),
                        currentVersion.getPreviousVersionId(),
                        identifier,
                        objectType,
                        groupId,
                        newObjectCreated,
                        false,
                        result.metrics().downloadTime(),
                        result.metrics().payloadSize()
                    ));
                    if (newObjectCreated) {
                        eventPublisher.publishEvent(new TrackedObjectCreatedEvent(
                            "Synchronization", new Date(), currentVersion, agent, batchMode
                        ));
                    }
                } else {
                    // A changed version is updated in place, so its result carries the same id as
                    // both its id and its previous id.
                    if (hasVersionChanged(currentVersion, remoteVersion)) {
                        UpdateVersionResult result = updateExistingVersion(
                            currentVersion, remoteVersion, agent, requestContext, batchMode
                        );
                        cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                            currentVersion.getId(),
                            currentVersion.getId(),
                            identifier,
                            objectType,
                            groupId,
                            false,
                            false,
                            result.metrics().downloadTime(),
                            result.metrics().payloadSize()
                        ));
                    } else {
                        // The unchanged stored version is left as it is unless the tracked-object
                        // force flag is set. In that case a fresh object is built from the remote
                        // version, not inserted here, and handed to updateIfNecessary alongside
                        // the stored one. The result is still reported as unchanged.
                        if (synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                            TrackedObject newCurrentVersion = createTrackedObject(remoteVersion, agent, groupId);
                            cloudTpmSynchronizationUtilsService.updateIfNecessary(newCurrentVersion, currentVersion, batchMode);
                        }
                        cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                            currentVersion.getId(),
                            currentVersion.getId(),
                            identifier,
                            objectType,
                            groupId,
                            false,
                            true,
                            0L,
                            0L
                        ));
                    }
                }
                // Only versions handled without an exception join the group for linking.
                allTrackedObjectsInGroup.add(currentVersion);
            } catch (Exception ex) {
                String warningMessage = "%s (%s): %s".formatted(remoteVersion.getDisplayedName(), remoteVersion.getVersion(), ExceptionUtils.getMessage(ex));
                log.warn(warningMessage, ex);
                synchronizationProcessManager.addWarningToSynchronizationResult(
                    synchronizationResult.getSynchronizationResultId(),
                    warningMessage
                );
            }
        }

        // The stored versions left over have no remote counterpart. All of them join the group for
        // linking, but ones that are already deleted are neither updated nor reported again.
        for (TrackedObject trackedObject : existingVersionMap.values()) {
            allTrackedObjectsInGroup.add(trackedObject);
            if (trackedObject.isDeleted()) {
                continue;
            }
            trackedObject.setDeleted(true);
            trackedObjectDao.update(trackedObject, batchMode);
            // The eight-argument constructor is used here, with its last flag set for a deletion.
            cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                trackedObject.getId(),
                null,
                identifier,
                objectType,
                groupId,
                false,
                false,
                true
            ));
        }

        // Runs after both loops, so the chain covers created, updated, unchanged and newly deleted
        // versions together.
        linkObjectsInGroup(allTrackedObjectsInGroup, batchMode);

        return cttObjectSynchronizationResults;
    }

    protected abstract String resolveObjectIdentifier(TrackedObject oldVersion, TrackedObject newVersion);

    protected abstract List<TrackedObject> getExistingVersions(String identifier, TrackedObjectType objectType, Agent agent, boolean batchMode);

    protected abstract Map<String, TrackedObject> buildExistingVersionMap(List<TrackedObject> existingVersions);

    protected abstract List<V> fetchRemoteVersions(
        RequestContext requestContext,
        ObjectVersionsPair objectVersionsPair,
        TrackedObjectType objectType
    );

    /**
     * Must remove and return the stored version matching the remote one, or return null when there
     * is none.
     */
    protected abstract TrackedObject getCurrentVersion(Map<String, TrackedObject> existingVersionMap, V remoteVersion);

    protected abstract NewVersionResult createNewVersionFromRemote(
        V remoteVersion, Agent agent, String groupId, RequestContext requestContext, boolean batchMode
    );

    protected abstract boolean hasVersionChanged(TrackedObject currentVersion, V remoteVersion);

    protected abstract UpdateVersionResult updateExistingVersion(
        TrackedObject currentVersion, V remoteVersion, Agent agent, RequestContext requestContext, boolean batchMode
    );

    protected abstract TrackedObject createTrackedObject(V remoteVersion, Agent agent, String groupId);

    /**
     * Orders stored versions for linkObjectsInGroup.
     */
    protected abstract Comparator<TrackedObject> getTrackedObjectVersionComparator();

    /**
     * Order matters: the payload entry is compressed and inserted before the tracked object that
     * carries it. The in-memory payload is then cleared, and additional data is serialized so that
     * the insert stores it.
     */
    protected void insertNewVersionAndPayload(TrackedObject currentVersion, BlobStoreEntry payloadEntry, boolean batchMode) {
        payloadEntry.compressSuppressingIOException();
        blobStoreEntryDao.insert(payloadEntry, batchMode);
        payloadEntry.clearPayload();
        currentVersion.serializeAdditionalData();
        trackedObjectDao.insert(currentVersion, batchMode);
    }

    /**
     * Delegates to VersionComparator for subclasses that need to compare version strings.
     */
    protected int compareVersions(String v1, String v2) {
        return VersionComparator.compareVersions(v1, v2);
    }

    /**
     * Sets both the id and the object reference, so that the stored id and the in-memory entry
     * agree.
     */
    protected void linkTrackedObjectWithBlobStoreEntry(TrackedObject trackedObject, BlobStoreEntry blobStoreEntry) {
        trackedObject.setPayloadId(blobStoreEntry.getId());
        trackedObject.setPayloadEntry(blobStoreEntry);
    }

    protected void linkObjectsInGroup(List<TrackedObject> allTrackedObjectsInGroup, boolean batchMode) {
        TpmVersionChainLinker.linkObjectsInGroup(allTrackedObjectsInGroup, getTrackedObjectVersionComparator(), trackedObjectDao, batchMode);
    }

    protected record VersionDownloadMetrics(long downloadTime, long payloadSize) {

        /**
         * Zero time and zero size, for versions whose payload is not measured.
         */
        static final VersionDownloadMetrics EMPTY = new VersionDownloadMetrics(0L, 0L);
    }

    protected record NewVersionResult(TrackedObject trackedObject, VersionDownloadMetrics metrics) {

    }

    protected record UpdateVersionResult(VersionDownloadMetrics metrics) {

    }
}
