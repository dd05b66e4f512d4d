package com.garravan.irt.changetracking.synchronization.execution.trackedobject;

import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.changetracking.synchronization.execution.handler.ObjectVersionChangedByGarravanHandler;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.PartnerDirectoryTrackedObjectsFactory;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.model.event.TrackedObjectDeletedEvent;
import com.garravan.irt.common.model.event.TrackedObjectUpdatedEvent;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Stores the outcome of one prepared pair for the registries whose objects carry their payload
 * with them (security content, partner directory, PI TPM, API Hub, PRO): a created object is
 * inserted in a new group, an updated one becomes the next version of its group, a deleted one is
 * marked deleted; an unchanged one is left as it is.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectVersionWriter {

    private static final String INITIATOR = "Synchronization";

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;
    private final ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler;
    private final ApplicationEventPublisher eventPublisher;

    public CttObjectSynchronizationResult writeVersion(
        ObjectVersionsPair objectVersionsPair,
        Agent agent,
        ProductLicense productLicense,
        boolean batchMode
    ) throws IOException {
        if (objectVersionsPair.getErrorMessage() != null) {
            throw new IllegalStateException(objectVersionsPair.getErrorMessage());
        }
        TrackedObject oldVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        long payloadSize = newVersion != null && newVersion.getPayloadEntry() != null && newVersion.getPayloadEntry().getPayload() != null
            ? newVersion.getPayloadEntry().getPayload().length
            : 0;
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_CREATED -> {
                log.debug("New object found: {} {}", newVersion.getObjectType().getTitle(), newVersion.getName());
                if (newVersion.getGroupId() == null) {
                    newVersion.setGroupId(UUID.randomUUID().toString());
                }
                insertPayload(newVersion, batchMode);
                objectVersionChangedByGarravanHandler.checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(newVersion, agent.getOrganizationId(), batchMode);
                newVersion.serializeAdditionalData();
                trackedObjectDao.insert(newVersion, batchMode);
                eventPublisher.publishEvent(new TrackedObjectCreatedEvent(INITIATOR, new Date(), newVersion, agent, batchMode));
                return new CttObjectSynchronizationResult(newVersion.getId(), null, newVersion.getName(), newVersion.getObjectType(),
                    newVersion.getGroupId(), true, false, 0, payloadSize);
            }
            case OBJECT_IS_UPDATED -> {
                log.debug("New version found: {} {}", newVersion.getObjectType().getTitle(), newVersion.getName());
                objectVersionChangedByGarravanHandler.checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(newVersion, agent.getOrganizationId(), batchMode);
                // A deleted object that appears again continues its group as a new, not deleted version.
                newVersion.setDeleted(false);
                trackedObjectsVersionManagementService.createNewVersionAndUpdatePrevious(
                    oldVersion, newVersion, newVersion.getPayloadEntry(), null, productLicense, batchMode
                );
                eventPublisher.publishEvent(new TrackedObjectUpdatedEvent(INITIATOR, new Date(), newVersion, oldVersion, agent, batchMode));
                return new CttObjectSynchronizationResult(newVersion.getId(), oldVersion.getId(), newVersion.getName(), newVersion.getObjectType(),
                    oldVersion.getGroupId(), false, false, 0, payloadSize);
            }
            case OBJECT_IS_DELETED -> {
                log.debug("Deleted object found: {} {}", oldVersion.getObjectType().getTitle(), oldVersion.getName());
                oldVersion.setDeleted(true);
                trackedObjectDao.update(oldVersion, batchMode);
                eventPublisher.publishEvent(new TrackedObjectDeletedEvent(INITIATOR, new Date(), oldVersion, agent, batchMode));
                return new CttObjectSynchronizationResult(oldVersion.getId(), null, oldVersion.getName(), oldVersion.getObjectType(),
                    oldVersion.getGroupId(), false, false, true);
            }
            default -> {
                TrackedObject existingVersion = oldVersion != null ? oldVersion : newVersion;
                return new CttObjectSynchronizationResult(existingVersion.getId(), null, existingVersion.getName(), existingVersion.getObjectType(),
                    existingVersion.getGroupId(), false, true, false);
            }
        }
    }

    /**
     * Links a parent version to a child version unless the link exists already.
     */
    public void addLinkIfNotExists(String parentId, String childId, boolean batchMode) {
        TrackedObjectToTrackedObjectLink link = new TrackedObjectToTrackedObjectLink();
        link.setParentId(parentId);
        link.setChildId(childId);
        link.setCreationDate(new Date());
        if (!trackedObjectDao.isLinkToTrackedObjectExists(link, batchMode)) {
            trackedObjectDao.addLinkToTrackedObject(link, batchMode);
        }
    }

    private void insertPayload(TrackedObject trackedObject, boolean batchMode) throws IOException {
        BlobStoreEntry payloadEntry = trackedObject.getPayloadEntry();
        if (payloadEntry == null) {
            return;
        }
        // Binary Partner Directory values of these content types are kept in their stored form,
        // as the transports send and compare them.
        boolean keptAsStored = PartnerDirectoryTrackedObjectsFactory.CONTENT_TYPES_WITHOUT_COMPRESSION
            .contains(trackedObject.getDeserializedAdditionalData().getContentType());
        if (!payloadEntry.isCompressed() && !keptAsStored) {
            payloadEntry.compress();
        }
        blobStoreEntryDao.insert(payloadEntry, batchMode);
        trackedObject.setPayloadId(payloadEntry.getId());
        payloadEntry.clearPayload();
    }
}
