package com.garravan.irt.changetracking;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectPayload;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectPayloadDao;
import com.garravan.irt.license.ProductLicense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Stores new versions of tracked objects: a version is chained to the one before it
 * (previousVersionId / nextVersionId) and keeps its group; versions beyond the configured number
 * are removed, oldest first.
 */
@Slf4j
@Service
public class TrackedObjectsVersionManagementService {

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectPayloadDao trackedObjectPayloadDao;
    private final int maxNumberOfVersions;

    public TrackedObjectsVersionManagementService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TrackedObjectPayloadDao trackedObjectPayloadDao,
        @Value("${irt.ctt.max-number-of-versions:0}") int maxNumberOfVersions
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectPayloadDao = trackedObjectPayloadDao;
        this.maxNumberOfVersions = maxNumberOfVersions;
    }

    /**
     * Inserts the payload (when given and not stored yet), the additional payload and the new
     * version, which takes over the group of the previous version and follows it in the chain; the
     * previous version then points to the new one.
     */
    public void createNewVersionAndUpdatePrevious(
        TrackedObject previousVersion,
        TrackedObject newVersion,
        BlobStoreEntry payloadEntry,
        TrackedObjectPayload additionalPayload,
        ProductLicense productLicense,
        boolean batchMode
    ) {
        if (payloadEntry != null) {
            if (payloadEntry.getPayload() != null && !payloadEntry.isCompressed()) {
                try {
                    payloadEntry.compress();
                } catch (java.io.IOException ex) {
                    throw new IllegalStateException("Couldn't compress payload of " + newVersion.getName(), ex);
                }
            }
            blobStoreEntryDao.insert(payloadEntry, batchMode);
            newVersion.setPayloadId(payloadEntry.getId());
        }
        newVersion.setGroupId(previousVersion.getGroupId());
        newVersion.setPreviousVersionId(previousVersion.getId());
        newVersion.setNextVersionId(null);
        newVersion.setRevision(previousVersion.getRevision() + 1);
        newVersion.serializeAdditionalData();
        trackedObjectDao.insert(newVersion, batchMode);
        if (additionalPayload != null) {
            additionalPayload.setTrackedObjectId(newVersion.getId());
            trackedObjectPayloadDao.insert(additionalPayload, batchMode);
        }
        previousVersion.setNextVersionId(newVersion.getId());
        trackedObjectDao.update(previousVersion, batchMode);
        if (payloadEntry != null) {
            payloadEntry.clearPayload();
        }
        deleteOldVersionsIfNecessary(newVersion, productLicense, batchMode);
    }

    /**
     * Keeps at most irt.ctt.max-number-of-versions versions of the object's group (0 keeps all):
     * the oldest ones are deleted with their payloads, and the oldest kept version loses its link
     * to the deleted one.
     */
    public void deleteOldVersionsIfNecessary(TrackedObject trackedObject, ProductLicense productLicense, boolean batchMode) {
        if (maxNumberOfVersions <= 0 || trackedObject.getGroupId() == null) {
            return;
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
        searchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
        List<TrackedObject> versions = new ArrayList<>(trackedObjectDao.searchByCriteria(searchCriteria, batchMode));
        if (versions.size() <= maxNumberOfVersions) {
            return;
        }
        List<TrackedObject> orderedVersions = orderByChain(versions);
        List<TrackedObject> versionsToDelete = orderedVersions.subList(0, orderedVersions.size() - maxNumberOfVersions);
        List<String> idsToDelete = versionsToDelete.stream().map(TrackedObject::getId).toList();
        log.debug("Deleting {} old versions of {} {} (license {})", idsToDelete.size(), trackedObject.getObjectType(),
            trackedObject.getName(), productLicense != null ? productLicense.getLicenseId() : null);
        TrackedObject oldestKeptVersion = orderedVersions.get(orderedVersions.size() - maxNumberOfVersions);
        trackedObjectDao.setNullPreviousVersionIdAndNextVersionId(idsToDelete, batchMode);
        trackedObjectDao.deleteTrackedObjectLinksByChildIds(idsToDelete, batchMode);
        trackedObjectDao.deleteTrackedObjectLinksByParentIds(idsToDelete, batchMode);
        trackedObjectDao.deleteByIds(idsToDelete, batchMode);
        List<String> payloadIds = versionsToDelete.stream()
            .flatMap(version -> Stream.of(version.getPayloadId(), version.getInternalPayloadId()))
            .filter(java.util.Objects::nonNull)
            .collect(Collectors.toList());
        if (!payloadIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(payloadIds, batchMode);
        }
        oldestKeptVersion.setPreviousVersionId(null);
        trackedObjectDao.update(oldestKeptVersion, batchMode);
    }

    /**
     * Orders the versions of a group from the first to the latest by following the chain; versions
     * not reachable from the first one are put first, by creation date.
     */
    private static List<TrackedObject> orderByChain(List<TrackedObject> versions) {
        Map<String, TrackedObject> idToVersion = versions.stream().collect(Collectors.toMap(TrackedObject::getId, Function.identity()));
        List<TrackedObject> ordered = new ArrayList<>();
        TrackedObject current = versions.stream()
            .filter(version -> version.getPreviousVersionId() == null || !idToVersion.containsKey(version.getPreviousVersionId()))
            .min(Comparator.comparing(TrackedObject::getCreationDate, Comparator.nullsFirst(Comparator.naturalOrder())))
            .orElse(null);
        while (current != null && !ordered.contains(current)) {
            ordered.add(current);
            current = current.getNextVersionId() != null ? idToVersion.get(current.getNextVersionId()) : null;
        }
        List<TrackedObject> unchained = versions.stream()
            .filter(version -> !ordered.contains(version))
            .sorted(Comparator.comparing(TrackedObject::getCreationDate, Comparator.nullsFirst(Comparator.naturalOrder())))
            .toList();
        List<TrackedObject> result = new ArrayList<>(unchained);
        result.addAll(ordered);
        return result;
    }
}
