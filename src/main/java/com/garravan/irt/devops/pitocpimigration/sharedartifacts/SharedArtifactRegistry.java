package com.garravan.irt.devops.pitocpimigration.sharedartifacts;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * The shared artifacts (script collections, scripts, archives, function libraries) of one migration: for each
 * resource the iFlow needs, what the user chose (reuse the shared artifact of the target agent, or not) and, when
 * reused, its payload from the target. Resources the request doesn't list yet are looked up on the target agent
 * and added, so the preview shows them all.
 */
@Slf4j
public class SharedArtifactRegistry {

    private final Map<CpiResource.Key, CpiResource> keyToCpiResource = new LinkedHashMap<>();
    private final List<CpiResource> processedCpiResources = new ArrayList<>();
    private final String sourceAgentId;
    private final String targetAgentId;
    private final MigrationLogData migrationLogData;
    private final String organizationId;
    private final boolean batchMode;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    SharedArtifactRegistry(List<CpiResource> cpiResources, String sourceAgentId, String targetAgentId, MigrationLogData migrationLogData,
                           String organizationId, boolean batchMode, TrackedObjectSearchService trackedObjectSearchService,
                           TrackedObjectDao trackedObjectDao, BlobStoreEntryDao blobStoreEntryDao) {
        if (cpiResources != null) {
            cpiResources.forEach(cpiResource -> keyToCpiResource.putIfAbsent(cpiResource.getKey(), cpiResource));
        }
        this.sourceAgentId = sourceAgentId;
        this.targetAgentId = targetAgentId;
        this.migrationLogData = migrationLogData;
        this.organizationId = organizationId;
        this.batchMode = batchMode;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
    }

    /**
     * The resources met so far, in the order they were met.
     */
    public List<CpiResource> getProcessedCpiResources() {
        return new ArrayList<>(processedCpiResources);
    }

    public byte[] matchWithSharedArtifact(String name, TrackedObjectType objectType) {
        return matchWithSharedArtifact(name, objectType, null, null);
    }

    /**
     * The payload of the shared artifact of the target agent to use for the resource (name, type), or null when
     * the resource is to be created in the iFlow. sourceName and sourceType name the PI object the resource is made
     * for (shown to the user).
     */
    public byte[] matchWithSharedArtifact(String name, TrackedObjectType objectType, String sourceName, TrackedObjectType sourceType) {
        CpiResource.Key key = new CpiResource.Key(name, objectType);
        CpiResource cpiResource = keyToCpiResource.computeIfAbsent(key, this::createCpiResource);
        if (!processedCpiResources.contains(cpiResource)) {
            processedCpiResources.add(cpiResource);
        }
        if (cpiResource.getMode() != CpiResource.Mode.REUSE_SHARED_ARTIFACT || cpiResource.getSharedObject() == null) {
            return null;
        }
        TrackedObject sharedTrackedObject = trackedObjectDao.getById(cpiResource.getSharedObject().getId(), batchMode);
        if (sharedTrackedObject == null || sharedTrackedObject.getPayloadId() == null) {
            MigrationLogger.addMessage(migrationLogData, MigrationLogType.WARNING, MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                String.format("Shared %s '%s' is not found on the target agent; it will be created in the iFlow", objectType, name),
                sourceName != null ? String.format("%s %s", sourceType, sourceName) : name);
            return null;
        }
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(sharedTrackedObject.getPayloadId(), batchMode);
        return blobStoreEntry != null ? blobStoreEntry.getDecompressedPayload() : null;
    }

    private CpiResource createCpiResource(CpiResource.Key key) {
        CpiResource cpiResource = new CpiResource(key);
        TrackedObject sharedTrackedObject = trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
            key.getName(), key.getObjectType(), targetAgentId, organizationId);
        if (sharedTrackedObject != null) {
            cpiResource.setSharedObject(new CpiResource.SharedArtifactShortInfo(sharedTrackedObject));
        } else {
            cpiResource.setMode(CpiResource.Mode.CREATE_AS_LOCAL_OBJECT);
        }
        log.debug("Resource {} of source agent {}: {}", key, sourceAgentId, cpiResource.getMode());
        return cpiResource;
    }
}
