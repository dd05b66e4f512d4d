/*
 * Synchronizes tracked objects of type CLOUD_MIG and CLOUD_MAG with the versions that migClient
 * and magClient report, by filling in the versioned-object synchronization base class hooks. For a
 * pair, it lists the object's remote versions by external id and sorts them by version and
 * modification date. It then matches each one against local rows that share the correlation
 * external id, keyed by correlation external version id. A new version gets its raw payload
 * downloaded, wrapped in a fresh blob entry and inserted. A changed version gets its payload
 * downloaded again, its existing blob overwritten and its fields and additional data refreshed.
 * Both paths report the download time in nanoseconds and the payload size as metrics. For
 * CLOUD_MAG, a blank mapping type is filled in by parsing the downloaded payload before it is
 * stored.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObjectVersion;
import com.garravan.integration.tpm.entity.integrationadvisory.MagVersion;
import com.garravan.integration.tpm.parser.MagResponseParser;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.PayloadDownloadResult;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService
        extends AbstractCloudTpmVersionedObjectSynchronizationService<IntegrationAdvisoryObjectVersion> {

    /**
     * Both clients serve version listings and raw payloads, and objectType decides which one is
     * called.
     */
    private final MigClient migClient;
    private final MagClient magClient;

    public CloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService(
            TrackedObjectDao trackedObjectDao,
            BlobStoreEntryDao blobStoreEntryDao,
            TrackedObjectsSynchronizationProcessManager synchronizationProcessManager,
            CloudTpmSynchronizationUtilsService cloudTpmSynchronizationUtilsService,
            TrackedObjectDeletionService trackedObjectDeletionService,
            RequestContextCreationService requestContextCreationService,
            ApplicationEventPublisher eventPublisher,
            MigClient migClient,
            MagClient magClient
    ) {
        super(
                trackedObjectDao,
                blobStoreEntryDao,
                synchronizationProcessManager,
                cloudTpmSynchronizationUtilsService,
                trackedObjectDeletionService,
                requestContextCreationService,
                eventPublisher
        );
        this.migClient = migClient;
        this.magClient = magClient;
    }

    @Override
    protected String resolveObjectIdentifier(TrackedObject oldVersion, TrackedObject newVersion) {
        // Local rows are grouped by correlation external id. At least one version must be
        // non-null, or this throws a NullPointerException.
        return newVersion != null ? newVersion.getCorrelationExternalId() : oldVersion.getCorrelationExternalId();
    }

    @Override
    protected List<TrackedObject> getExistingVersions(
            String identifier,
            TrackedObjectType objectType,
            Agent agent,
            boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        // The given objectType is used as is, so only rows of that type with this correlation
        // external id are returned.
        trackedObjectSearchCriteria.setCorrelationExternalIds(Collections.singletonList(identifier));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    @Override
    protected Map<String, TrackedObject> buildExistingVersionMap(List<TrackedObject> existingVersions) {
        return Utils.buildIdToObjectMap(existingVersions, TrackedObject::getCorrelationExternalVersionId);
    }

    @Override
    protected List<IntegrationAdvisoryObjectVersion> fetchRemoteVersions(
            RequestContext requestContext,
            ObjectVersionsPair objectVersionsPair,
            TrackedObjectType objectType
    ) {
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        TrackedObject oldVersion = objectVersionsPair.getOldVersionObject();

        // Remote calls use the plain external id, not the correlation id used for local lookups,
        // again preferring the new version.
        String externalId = newVersion != null ? newVersion.getExternalId() : oldVersion.getExternalId();

        List<IntegrationAdvisoryObjectVersion> versions = new ArrayList<>();

        // Only CLOUD_MIG and CLOUD_MAG are served, and any other type throws before a request is
        // made.
        switch (objectType) {
            case CLOUD_MIG -> versions.addAll(migClient.getMigVersions(requestContext, externalId));
            case CLOUD_MAG -> versions.addAll(magClient.getMagVersions(requestContext, externalId));
            default -> throw new IllegalStateException("Unexpected object type: %s".formatted(objectType));
        }

        // Sorted ascending by version string through compareVersions, with ties broken by
        // modification date with nulls first. Stream.toList returns an unmodifiable list.
        return versions.stream()
                .sorted(getIntegrationAdvisoryObjectVersionComparator())
                .toList();
    }

    @Override
    protected TrackedObject getCurrentVersion(
            Map<String, TrackedObject> existingVersionMap,
            IntegrationAdvisoryObjectVersion remoteVersion
    ) {
        // The remote import correlation object id must equal a stored correlation external version
        // id to match. Removal ensures each local row is claimed at most once.
        return existingVersionMap.remove(remoteVersion.getImportCorrelationObjectId());
    }

    @Override
    protected NewVersionResult createNewVersionFromRemote(
            IntegrationAdvisoryObjectVersion remoteVersion,
            Agent agent,
            String groupId,
            RequestContext requestContext,
            boolean batchMode
    ) {
        // The remote type maps to TrackedObjectType by enum constant name. valueOf throws
        // IllegalArgumentException if no constant has that name.
        TrackedObjectType objectType = TrackedObjectType.valueOf(remoteVersion.getObjectType().name());
        // The download happens before any row is built, so a failing download in this method
        // inserts nothing.
        PayloadDownloadResult payloadDownloadResult = downloadPayload(requestContext, objectType, remoteVersion.getVersionId());

        if (objectType == TrackedObjectType.CLOUD_MAG) {
            // The mapping type is resolved before createTrackedObject so that the version passed
            // to the factory already carries it.
            resolveMagMappingTypeFromPayloadIfMissing((MagVersion) remoteVersion, payloadDownloadResult.getRawPayload());
        }

        TrackedObject newVersion = createTrackedObject(remoteVersion, agent, groupId);
        // The blob holds the UTF-8 bytes of the raw payload under the agent's organization, and it
        // is linked to the new row before both are inserted.
        BlobStoreEntry blobStoreEntry = CloudTpmTrackedObjectsFactory.createBlobStoreEntry(
                payloadDownloadResult.getRawPayload().getBytes(StandardCharsets.UTF_8),
                agent.getOrganizationId()
        );
        linkTrackedObjectWithBlobStoreEntry(newVersion, blobStoreEntry);
        insertNewVersionAndPayload(newVersion, blobStoreEntry, batchMode);
        return new NewVersionResult(
                newVersion,
                new VersionDownloadMetrics(payloadDownloadResult.getDownloadTime(), payloadDownloadResult.getPayloadSize())
        );
    }

    @Override
    protected boolean hasVersionChanged(
            TrackedObject currentVersion,
            IntegrationAdvisoryObjectVersion remoteVersion
    ) {
        // Any one of three conditions counts as a change: the stored status differs from the
        // remote one, the last change date differs from the remote modification date, or the row
        // is marked deleted. With equal status and date but deleted set, the result is true, which
        // makes updateExistingVersion revive the row.
        return !Objects.equals(currentVersion.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus(), remoteVersion.getStatus())
                || !Objects.equals(currentVersion.getLastChangeDate(), remoteVersion.getModifiedDate())
                || currentVersion.isDeleted();
    }

    @Override
    protected UpdateVersionResult updateExistingVersion(
            TrackedObject currentVersion,
            IntegrationAdvisoryObjectVersion remoteVersion,
            Agent agent,
            RequestContext requestContext,
            boolean batchMode
    ) {
        // The type comes from the stored row, not the remote version, and it picks the client used
        // for the download.
        TrackedObjectType objectType = currentVersion.getObjectType();
        PayloadDownloadResult payloadDownloadResult = downloadPayload(requestContext, objectType, remoteVersion.getVersionId());

        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                currentVersion.getPayloadId(),
                currentVersion.getOrganizationId(),
                batchMode
        );
        // The freshly downloaded payload replaces the stored bytes as UTF-8.
        blobStoreEntry.setPayload(payloadDownloadResult.getRawPayload().getBytes(StandardCharsets.UTF_8));
        // Force recompression of the new payload: the entry may already be marked as compressed,
        // so drop the flag first and let compressSuppressingIOException() compress it again.
        if (blobStoreEntry.isCompressed()) {
            blobStoreEntry.setCompressed(false);
            blobStoreEntry.compressSuppressingIOException();
        }
        blobStoreEntryDao.update(blobStoreEntry, batchMode);

        currentVersion.setDeleted(false);
        // The external ids are overwritten from the remote version, so the row follows the remote
        // object and version ids even if they have changed.
        currentVersion.setExternalId(remoteVersion.getObjectId());
        currentVersion.setExternalVersionId(remoteVersion.getVersionId());
        currentVersion.setDisplayedName(remoteVersion.getName());
        currentVersion.setChangeBy(remoteVersion.getModifiedBy());
        currentVersion.setLastChangeDate(remoteVersion.getModifiedDate());
        currentVersion.getDeserializedAdditionalData().setIntegrationAdvisoryObjectStatus(remoteVersion.getStatus());

        // For CLOUD_MAG only, the references are recollected for this row's id. The base version
        // id and the mapping type are also copied, and the mapping type is parsed from the new
        // payload when the remote leaves it blank.
        if (currentVersion.getObjectType() == TrackedObjectType.CLOUD_MAG) {
            MagVersion magVersion = (MagVersion) remoteVersion;
            resolveMagMappingTypeFromPayloadIfMissing(magVersion, payloadDownloadResult.getRawPayload());
            currentVersion.getDeserializedAdditionalData().setLinkedTrackedObjectNames(
                    CloudTpmTrackedObjectsFactory.collectMagVersionReferences(magVersion, currentVersion.getId())
            );
            currentVersion.getDeserializedAdditionalData().setBaseMagVersionId(magVersion.getBaseMagVersionId());
            currentVersion.getDeserializedAdditionalData().setMagMappingType(magVersion.getMagMappingType());

        }

        // Serialization runs last so the status set above and any MAG fields are all written into
        // the row being updated.
        currentVersion.serializeAdditionalData();
        trackedObjectDao.update(currentVersion, batchMode);
        return new UpdateVersionResult(new VersionDownloadMetrics(
                payloadDownloadResult.getDownloadTime(),
                payloadDownloadResult.getPayloadSize()
        ));
    }

    @Override
    protected TrackedObject createTrackedObject(IntegrationAdvisoryObjectVersion remoteVersion, Agent agent, String groupId) {
        return CloudTpmTrackedObjectsFactory.createIntegrationAdvisoryTrackedObject(remoteVersion, groupId, agent);
    }

    @Override
    protected Comparator<TrackedObject> getTrackedObjectVersionComparator() {
        // Local rows are ordered by version string through compareVersions, then by last change
        // date with nulls first, matching the order used for remote versions.
        return Comparator
                .comparing(TrackedObject::getVersion, this::compareVersions)
                .thenComparing(TrackedObject::getLastChangeDate, Comparator.nullsFirst(Comparator.naturalOrder()));
    }

    private Comparator<IntegrationAdvisoryObjectVersion> getIntegrationAdvisoryObjectVersionComparator() {
        return Comparator
                .comparing(IntegrationAdvisoryObjectVersion::getVersion, this::compareVersions)
                .thenComparing(IntegrationAdvisoryObjectVersion::getModifiedDate, Comparator.nullsFirst(Comparator.naturalOrder()));
    }

    private PayloadDownloadResult downloadPayload(RequestContext requestContext, TrackedObjectType objectType, String versionId) {
        // System.nanoTime is monotonic, so the elapsed value measures only the client call and is
        // not affected by wall-clock changes.
        long startTime = System.nanoTime();
        String payload = switch (objectType) {
            case CLOUD_MIG -> migClient.getRawById(requestContext, versionId);
            case CLOUD_MAG -> magClient.getRawById(requestContext, versionId);
            default -> throw new IllegalStateException("Unexpected object type: %s".formatted(objectType));
        };
        long downloadTime = System.nanoTime() - startTime;
        return CloudTpmTrackedObjectsFactory.createPayloadDownloadResult(payload, downloadTime);
    }

    /**
     * Only a null, empty or whitespace-only mapping type triggers parsing, and a non-blank value
     * is kept. The remote version object is changed in place, so later reads of it see the parsed
     * value.
     */
    private void resolveMagMappingTypeFromPayloadIfMissing(MagVersion magVersion, String rawPayload) {
        if (StringUtils.isBlank(magVersion.getMagMappingType())) {
            magVersion.setMagMappingType(MagResponseParser.parseMagMappingType(rawPayload));
        }
    }

}
