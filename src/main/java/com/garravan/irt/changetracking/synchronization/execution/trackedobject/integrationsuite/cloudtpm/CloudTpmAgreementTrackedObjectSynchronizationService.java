/*
 * Keeps the stored tracked-object versions of a cloud agreement in step with agreement versions
 * already attached to the synchronization pair, by filling in the hooks of the versioned-object
 * synchronization base class. Local rows are looked up by name under the agent and organization
 * and keyed by external version id. Each remote version claims its local match by removing it from
 * that map. Unmatched remote versions become new rows built by the factory, and matched ones that
 * the change detector flags are rewritten in place, blob payload first and then metadata. Nothing
 * is downloaded here, so every result carries empty download metrics.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.AgreementMetadata;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CloudTpmAgreementTrackedObjectSynchronizationService
        extends AbstractCloudTpmVersionedObjectSynchronizationService<AgreementMetadata> {

    public CloudTpmAgreementTrackedObjectSynchronizationService(
            TrackedObjectDao trackedObjectDao,
            BlobStoreEntryDao blobStoreEntryDao,
            TrackedObjectsSynchronizationProcessManager synchronizationProcessManager,
            CloudTpmSynchronizationUtilsService cloudTpmSynchronizationUtilsService,
            TrackedObjectDeletionService trackedObjectDeletionService,
            RequestContextCreationService requestContextCreationService,
            ApplicationEventPublisher eventPublisher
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
    }

    @Override
    protected String resolveObjectIdentifier(TrackedObject oldVersion, TrackedObject newVersion) {
        // The new version's external id wins and the old one is only a fallback, so at least one
        // of the two must be non-null or this throws a NullPointerException.
        return newVersion != null ? newVersion.getExternalId() : oldVersion.getExternalId();
    }

    @Override
    protected List<TrackedObject> getExistingVersions(
            String identifier,
            TrackedObjectType objectType,
            Agent agent,
            boolean batchMode
    ) {
        // The identifier is matched as an object name, and the type is fixed to CLOUD_AGREEMENT
        // rather than taken from objectType, so only agreement rows of this agent and organization
        // come back.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(identifier));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT));
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    @Override
    protected Map<String, TrackedObject> buildExistingVersionMap(List<TrackedObject> existingVersions) {
        // Keys are external version ids, which getCurrentVersion later looks up with the remote
        // object id.
        return Utils.buildIdToObjectMap(existingVersions, TrackedObject::getExternalVersionId);
    }

    @Override
    protected List<AgreementMetadata> fetchRemoteVersions(
            RequestContext requestContext,
            ObjectVersionsPair objectVersionsPair,
            TrackedObjectType objectType
    ) {
        // Versions are read from the pair rather than fetched, so requestContext and objectType
        // play no part in the result.
        List<AgreementMetadata> agreementVersions = objectVersionsPair.getCloudAgreementVersions();
        if (CollectionUtils.isEmpty(agreementVersions)) {
            // versions are expected to be pre-loaded on the pair by the agreement sync flow
            throw new IllegalStateException("Agreement versions were not pre-loaded on the pair; it was not prepared by the agreement sync flow. Pair: " + objectVersionsPair);
        }
        return agreementVersions;
    }

    @Override
    protected TrackedObject getCurrentVersion(
            Map<String, TrackedObject> existingVersionMap,
            AgreementMetadata remoteVersion
    ) {
        // Removing instead of reading lets each local row match at most one remote version. Rows
        // still in the map once every remote version has been handled have no remote counterpart.
        // A remote object id that equals no stored external version id returns null.
        return existingVersionMap.remove(remoteVersion.getObjectId());
    }

    @Override
    protected NewVersionResult createNewVersionFromRemote(
            AgreementMetadata remoteVersion,
            Agent agent,
            String groupId,
            RequestContext requestContext,
            boolean batchMode
    ) {
        // The factory attaches the payload entry to the new object, and that same entry is
        // inserted with it.
        TrackedObject newVersion = createTrackedObject(remoteVersion, agent, groupId);
        insertNewVersionAndPayload(newVersion, newVersion.getPayloadEntry(), batchMode);
        // The payload came with the metadata rather than from a download, so no time or size is
        // reported.
        return new NewVersionResult(newVersion, VersionDownloadMetrics.EMPTY);
    }

    @Override
    protected boolean hasVersionChanged(TrackedObject currentVersion, AgreementMetadata remoteVersion) {
        return AgreementVersionChangeDetector.hasVersionChanged(currentVersion, remoteVersion);
    }

    @Override
    protected UpdateVersionResult updateExistingVersion(
            TrackedObject currentVersion,
            AgreementMetadata remoteVersion,
            Agent agent,
            RequestContext requestContext,
            boolean batchMode
    ) {
        // refresh BlobStoreEntry payload with the latest agreement payload
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(currentVersion.getPayloadId(), currentVersion.getOrganizationId(), batchMode);
        // The agreement payload string replaces the stored bytes as UTF-8.
        blobStoreEntry.setPayload(remoteVersion.getPayload().getBytes(StandardCharsets.UTF_8));
        // Force recompression of the new payload: the entry may already be marked as compressed,
        // so drop the flag first and let compressSuppressingIOException() compress it again.
        if (blobStoreEntry.isCompressed()) {
            blobStoreEntry.setCompressed(false);
            blobStoreEntry.compressSuppressingIOException();
        }
        // The blob is saved before the tracked object, so the row never points at a stale payload
        // once both updates succeed.
        blobStoreEntryDao.update(blobStoreEntry, batchMode);

        // Clearing the flag revives a version that was earlier marked deleted but has appeared
        // remotely again.
        currentVersion.setDeleted(false);
        currentVersion.setDisplayedName(remoteVersion.getDisplayedName());
        currentVersion.setVersion(remoteVersion.getVersion());

        // The change author and date come from the administrative data, which must be non-null
        // here.
        AdministrativeData administrativeData = remoteVersion.getAdministrativeData();
        currentVersion.setChangeBy(administrativeData.getModifiedBy());
        currentVersion.setLastChangeDate(administrativeData.getModifiedAt());

        CloudTpmTrackedObjectsFactory.setLinksToTrackedObject(remoteVersion.getTpmObjectReferences(), currentVersion);
        CloudTpmTrackedObjectsFactory.refreshAgreementSpecificAdditionalData(currentVersion, remoteVersion);
        // Serialization runs after both factory refreshes so their changes to the additional data
        // are written into the row that the next line updates.
        currentVersion.serializeAdditionalData();
        trackedObjectDao.update(currentVersion, batchMode);
        return new UpdateVersionResult(VersionDownloadMetrics.EMPTY);
    }

    @Override
    protected TrackedObject createTrackedObject(AgreementMetadata remoteVersion, Agent agent, String groupId) {
        return CloudTpmTrackedObjectsFactory.createTpmTrackedObject(remoteVersion, agent, groupId);
    }

    @Override
    protected Comparator<TrackedObject> getTrackedObjectVersionComparator() {
        // Orders ascending by the version number in the additional data, then by last change date
        // with null dates first. For example, version 2 sorts before version 3, and of two version
        // 3 rows the one with a null date comes first.
        return Comparator
                .<TrackedObject>comparingInt(value -> value.getDeserializedAdditionalData().getVersionNumber())
                .thenComparing(TrackedObject::getLastChangeDate, Comparator.nullsFirst(Comparator.naturalOrder()));
    }

}
