/*
 * Synchronizes cloud agreement templates by filling in the base class hooks. Stored versions are
 * found by agent, external id and template type, and remote versions are matched to them by object
 * id against external version id. Remote versions come from CloudTpmRetriever sorted by version
 * number and then by latest modification date. Each payload is taken directly from the remote
 * metadata, so no download time or size is recorded and both metrics are zero.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.retriever.CloudTpmRetriever;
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
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CloudTpmAgreementTemplateTrackedObjectSynchronizationService
    extends AbstractCloudTpmVersionedObjectSynchronizationService<AgreementTemplateMetadata> {

    private final CloudTpmRetriever cloudTpmRetriever;

    public CloudTpmAgreementTemplateTrackedObjectSynchronizationService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TrackedObjectsSynchronizationProcessManager synchronizationProcessManager,
        CloudTpmSynchronizationUtilsService cloudTpmSynchronizationUtilsService,
        TrackedObjectDeletionService trackedObjectDeletionService,
        RequestContextCreationService requestContextCreationService,
        ApplicationEventPublisher eventPublisher,
        CloudTpmRetriever cloudTpmRetriever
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
        this.cloudTpmRetriever = cloudTpmRetriever;
    }

    @Override
    protected String resolveObjectIdentifier(TrackedObject oldVersion, TrackedObject newVersion) {
        // Prefers the new object, while the base class takes the group id from the old object
        // first.
        return newVersion != null
            ? newVersion.getExternalId()
            : oldVersion.getExternalId();
    }

    @Override
    protected List<TrackedObject> getExistingVersions(String identifier, TrackedObjectType objectType, Agent agent, boolean batchMode) {
        // The search is scoped to the agent's organization and id, with the identifier used as the
        // object name. The type is always CLOUD_AGREEMENT_TEMPLATE, whatever objectType is passed
        // in.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(identifier));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE));
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    @Override
    protected Map<String, TrackedObject> buildExistingVersionMap(List<TrackedObject> existingVersions) {
        return Utils.buildIdToObjectMap(existingVersions, TrackedObject::getExternalVersionId);
    }

    @Override
    protected List<AgreementTemplateMetadata> fetchRemoteVersions(
        RequestContext requestContext,
        ObjectVersionsPair objectVersionsPair,
        TrackedObjectType objectType
    ) {
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        TrackedObject oldVersion = objectVersionsPair.getOldVersionObject();
        String externalId = newVersion != null
            ? newVersion.getExternalId()
            : oldVersion.getExternalId();
        // Sorting puts the lowest version number at index 0, which is the only position whose
        // creation the base class may report as a new object.
        return cloudTpmRetriever.retrieveAgreementTemplateVersions(externalId, requestContext)
            .stream()
            .sorted(getAgreementTemplateMetadataComparator())
            .toList();
    }

    @Override
    protected TrackedObject getCurrentVersion(Map<String, TrackedObject> existingVersionMap, AgreementTemplateMetadata remoteVersion) {
        // Removing the entry, rather than just reading it, is what lets the base class treat the
        // versions left in the map as deleted remotely.
        return existingVersionMap.remove(remoteVersion.getObjectId());
    }

    @Override
    protected NewVersionResult createNewVersionFromRemote(
        AgreementTemplateMetadata remoteVersion,
        Agent agent,
        String groupId,
        RequestContext requestContext,
        boolean batchMode
    ) {
        // The factory builds the tracked object together with its payload entry, and both are
        // inserted through the base helper.
        TrackedObject newVersion = createTrackedObject(remoteVersion, agent, groupId);
        insertNewVersionAndPayload(newVersion, newVersion.getPayloadEntry(), batchMode);
        return new NewVersionResult(newVersion, VersionDownloadMetrics.EMPTY);
    }

    @Override
    protected boolean hasVersionChanged(TrackedObject currentVersion, AgreementTemplateMetadata remoteVersion) {
        // A deleted stored version always counts as changed, so the update below sets it back to
        // not deleted even when the dates match.
        return !Objects.equals(
            currentVersion.getLastChangeDate(),
            remoteVersion.resolveLatestAdministrativeData().getModifiedAt()
        ) || currentVersion.isDeleted();
    }

    @Override
    protected UpdateVersionResult updateExistingVersion(
        TrackedObject currentVersion,
        AgreementTemplateMetadata remoteVersion,
        Agent agent,
        RequestContext requestContext,
        boolean batchMode
    ) {
        // The existing blob entry is reused; its payload is replaced with the remote payload
        // encoded as UTF-8.
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            currentVersion.getPayloadId(), currentVersion.getOrganizationId(), batchMode
        );
        blobStoreEntry.setPayload(remoteVersion.getPayload().getBytes(StandardCharsets.UTF_8));
        // The new bytes are raw, so a compressed entry has its flag cleared before compressing
        // again. This keeps the entry stored in compressed form.
        if (blobStoreEntry.isCompressed()) {
            blobStoreEntry.setCompressed(false);
            blobStoreEntry.compressSuppressingIOException();
        }
        blobStoreEntryDao.update(blobStoreEntry, batchMode);

        // Brings back a version that had been marked deleted, in case it reappears remotely.
        currentVersion.setDeleted(false);
        currentVersion.setDisplayedName(remoteVersion.getDisplayedName());
        currentVersion.setVersion(remoteVersion.getVersion());
        AdministrativeData administrativeData = remoteVersion.resolveLatestAdministrativeData();
        currentVersion.setChangeBy(administrativeData.getModifiedBy());
        currentVersion.setLastChangeDate(administrativeData.getModifiedAt());
        CloudTpmTrackedObjectsFactory.setLinksToTrackedObject(remoteVersion.getTpmObjectReferences(), currentVersion);
        // Serialized before the update so that changes to additional data, such as the refreshed
        // links, are saved.
        currentVersion.serializeAdditionalData();
        trackedObjectDao.update(currentVersion, batchMode);
        return new UpdateVersionResult(VersionDownloadMetrics.EMPTY);
    }

    @Override
    protected TrackedObject createTrackedObject(AgreementTemplateMetadata remoteVersion, Agent agent, String groupId) {
        return CloudTpmTrackedObjectsFactory.createTpmTrackedObject(remoteVersion, agent, groupId);
    }

    @Override
    protected Comparator<TrackedObject> getTrackedObjectVersionComparator() {
        // Mirrors the remote sort order for stored objects: version number from additional data,
        // then last change date, with nulls first.
        return Comparator
            .<TrackedObject>comparingInt(o -> o.getDeserializedAdditionalData().getVersionNumber())
            .thenComparing(TrackedObject::getLastChangeDate, Comparator.nullsFirst(Comparator.naturalOrder()));
    }

    /**
     * Comparator for agreement template versions ordered by version number then by modification date.
     */
    private Comparator<AgreementTemplateMetadata> getAgreementTemplateMetadataComparator() {
        // Uses the modification date from resolveLatestAdministrativeData, the same value
        // hasVersionChanged compares.
        return Comparator
            .comparingInt(AgreementTemplateMetadata::getVersionNumber)
            .thenComparing(
                o -> o.resolveLatestAdministrativeData().getModifiedAt(),
                Comparator.nullsFirst(Comparator.naturalOrder())
            );
    }
}
