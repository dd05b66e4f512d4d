package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectVersionWriter;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the synchronized versions of the repository and directory objects of a PI/PO system.
 * Compound repository objects (external definitions, service interfaces) get their parts (messages,
 * operations) synchronized as child objects linked to them.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProTrackedObjectSynchronizationService {

    private static final Map<TrackedObjectType, String> PARENT_TYPE_TO_CHILD_ELEMENT_NAME = Map.of(
        TrackedObjectType.EXTERNAL_DEFINITION, "message",
        TrackedObjectType.SERVICE_INTERFACE, "operation"
    );

    private final TrackedObjectVersionWriter trackedObjectVersionWriter;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Results keyed by object type: the pair's own type, and the child type for compound objects.
     */
    @Transactional
    public Map<TrackedObjectType, List<CttObjectSynchronizationResult>> syncProObject(
        ObjectVersionsPair objectVersionsPair,
        CttSynchronizationResult synchronizationResult,
        ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
        ProductLicense productLicense
    ) throws IOException {
        boolean batchMode = true;
        Map<TrackedObjectType, List<CttObjectSynchronizationResult>> results = new HashMap<>();
        insertInternalPayloadIfNeeded(objectVersionsPair.getNewVersionObject(), batchMode);
        CttObjectSynchronizationResult mainResult = trackedObjectVersionWriter.writeVersion(
            objectVersionsPair, objectTypeSynchronizationContext.getAgent(), productLicense, batchMode
        );
        results.put(objectTypeSynchronizationContext.getObjectType(), new ArrayList<>(List.of(mainResult)));

        TrackedObjectType objectType = objectTypeSynchronizationContext.getObjectType();
        TrackedObjectType childObjectType = TrackedObjectType.getChildTypeByParentType(objectType);
        boolean parentChanged = objectVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_CREATED
            || objectVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_UPDATED;
        boolean processChildren = parentChanged
            || objectVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED
            && objectTypeSynchronizationContext.isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects();
        if (childObjectType != null && PARENT_TYPE_TO_CHILD_ELEMENT_NAME.containsKey(objectType) && processChildren) {
            results.put(childObjectType, syncChildObjects(objectVersionsPair, objectTypeSynchronizationContext, productLicense, batchMode));
        }
        return results;
    }

    /**
     * The elements of a compound object's payload that describe its parts; empty for other types.
     */
    public List<DefaultElement> getChildElements(TrackedObjectType parentObjectType, byte[] payload) {
        String childElementName = PARENT_TYPE_TO_CHILD_ELEMENT_NAME.get(parentObjectType);
        if (childElementName == null || payload == null) {
            return Collections.emptyList();
        }
        try {
            SAXReader reader = SAXReader.createDefault();
            Document document = reader.read(new ByteArrayInputStream(payload));
            List<Node> nodes = document.selectNodes(String.format("//*[local-name()='%s'][@name]", childElementName));
            return nodes.stream()
                .filter(DefaultElement.class::isInstance)
                .map(DefaultElement.class::cast)
                .toList();
        } catch (DocumentException ex) {
            throw new IllegalArgumentException("Couldn't parse payload of " + parentObjectType.getTitle() + ": " + ex.getMessage(), ex);
        }
    }

    private List<CttObjectSynchronizationResult> syncChildObjects(
        ObjectVersionsPair parentPair,
        ObjectTypeSynchronizationContext context,
        ProductLicense productLicense,
        boolean batchMode
    ) throws IOException {
        TrackedObject parentObject = parentPair.getNewVersionObject() != null ? parentPair.getNewVersionObject() : parentPair.getOldVersionObject();
        TrackedObjectType childObjectType = TrackedObjectType.getChildTypeByParentType(context.getObjectType());
        Map<String, TrackedObject> existingChildren = new HashMap<>();
        if (parentPair.getOldVersionObject() != null) {
            existingChildren = trackedObjectDao.getChildObjectsByIdsAndObjectTypes(
                    List.of(parentPair.getOldVersionObject().getId()), List.of(childObjectType), batchMode
                )
                .stream()
                .collect(Collectors.toMap(TrackedObject::getName, Function.identity(), (first, second) -> first));
        }
        List<ObjectVersionsPair> childPairs = new ArrayList<>();
        if (parentPair.getType() != ObjectVersionsPair.Type.OBJECT_IS_DELETED) {
            for (DefaultElement childElement : getChildElements(context.getObjectType(), loadPayload(parentObject, batchMode))) {
                TrackedObject newChild = ProTrackedObjectsFactory.createNewChildObject(context.getAgent(), context.getObjectType(), parentObject, childElement);
                if (newChild == null) {
                    continue;
                }
                TrackedObject existingChild = existingChildren.remove(newChild.getName());
                ObjectVersionsPair childPair = new ObjectVersionsPair(newChild, existingChild);
                if (existingChild == null) {
                    childPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
                } else if (existingChild.isDeleted() || !existingChild.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionIds()
                    .equals(newChild.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionIds())) {
                    childPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
                } else {
                    childPair.setType(ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED);
                }
                childPairs.add(childPair);
            }
        }
        for (TrackedObject removedChild : existingChildren.values()) {
            if (!removedChild.isDeleted()) {
                ObjectVersionsPair childPair = new ObjectVersionsPair(null, removedChild);
                childPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                childPairs.add(childPair);
            }
        }
        List<CttObjectSynchronizationResult> results = new ArrayList<>();
        Set<String> linkedChildIds = new java.util.HashSet<>();
        for (ObjectVersionsPair childPair : childPairs) {
            CttObjectSynchronizationResult childResult = trackedObjectVersionWriter.writeVersion(childPair, context.getAgent(), productLicense, batchMode);
            results.add(childResult);
            if (parentPair.getNewVersionObject() != null && !childResult.isObjectDeleted() && linkedChildIds.add(childResult.getTrackedObjectId())) {
                trackedObjectVersionWriter.addLinkIfNotExists(parentPair.getNewVersionObject().getId(), childResult.getTrackedObjectId(), batchMode);
            }
        }
        return results;
    }

    /**
     * The internal payload of a function library, message mapping or mapping template read in this run: its content
     * as the object access EJB read it (which the readers of the internal payload parse), stored beside the payload.
     */
    private void insertInternalPayloadIfNeeded(TrackedObject newVersion, boolean batchMode) throws IOException {
        if (newVersion == null || newVersion.getPayloadEntry() == null
            || !TrackedObjectType.getObjectTypesForTaggingRulesWithInternalPayload().contains(newVersion.getObjectType())) {
            return;
        }
        BlobStoreEntry internalPayloadEntry = BlobStoreEntry.copyBlobStoreEntry(newVersion.getPayloadEntry());
        internalPayloadEntry.compress();
        blobStoreEntryDao.insert(internalPayloadEntry, batchMode);
        newVersion.setInternalPayloadId(internalPayloadEntry.getId());
    }

    private byte[] loadPayload(TrackedObject trackedObject, boolean batchMode) {
        BlobStoreEntry payloadEntry = trackedObject.getPayloadEntry();
        if (payloadEntry != null && payloadEntry.getPayload() != null) {
            return payloadEntry.getDecompressedPayload();
        }
        if (trackedObject.getPayloadId() == null) {
            return null;
        }
        BlobStoreEntry storedEntry = blobStoreEntryDao.getById(trackedObject.getPayloadId(), batchMode);
        return storedEntry != null ? storedEntry.getDecompressedPayload() : null;
    }
}
