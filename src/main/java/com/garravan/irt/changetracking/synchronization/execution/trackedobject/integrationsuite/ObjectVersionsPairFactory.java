package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite;

import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Pairs the objects read from the SAP system with the latest registered versions of the same
 * names and decides what happened to each: created, updated, not updated or deleted.
 */
public final class ObjectVersionsPairFactory {

    private ObjectVersionsPairFactory() {
    }

    /**
     * An object with no registered version (or whose registered version is marked deleted) is
     * created. Otherwise it is updated when its last change date is later than the registered one,
     * or, when either date is missing, when its hash differs.
     */
    public static ObjectVersionsPair buildObjectVersionsPair(Map<String, TrackedObject> lastRegisteredVersionsMap, TrackedObject newTrackedObjectVersion) {
        TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.get(newTrackedObjectVersion.getName());
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair(newTrackedObjectVersion, lastRegisteredVersion);
        if (lastRegisteredVersion == null || lastRegisteredVersion.isDeleted()) {
            objectVersionsPair.setType(lastRegisteredVersion == null ? ObjectVersionsPair.Type.OBJECT_IS_CREATED : ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
        } else if (newTrackedObjectVersion.getLastChangeDate() != null && lastRegisteredVersion.getLastChangeDate() != null) {
            objectVersionsPair.setType(newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate())
                ? ObjectVersionsPair.Type.OBJECT_IS_UPDATED
                : ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED);
        } else {
            objectVersionsPair.setType(!Objects.equals(newTrackedObjectVersion.getHash(), lastRegisteredVersion.getHash())
                ? ObjectVersionsPair.Type.OBJECT_IS_UPDATED
                : ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED);
        }
        return objectVersionsPair;
    }

    /**
     * For objects without change dates: an object with no registered version is created; one whose
     * registered version is marked deleted, or whose content fingerprint differs from that of the
     * registered version, is updated.
     */
    public static ObjectVersionsPair buildObjectVersionsPairByFingerprint(Map<String, TrackedObject> lastRegisteredVersionsMap, TrackedObject newTrackedObjectVersion) {
        TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.get(newTrackedObjectVersion.getName());
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair(newTrackedObjectVersion, lastRegisteredVersion);
        if (lastRegisteredVersion == null) {
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        } else {
            boolean changed = lastRegisteredVersion.isDeleted() || !Objects.equals(
                newTrackedObjectVersion.getDeserializedAdditionalData().getFingerprint(),
                lastRegisteredVersion.getDeserializedAdditionalData().getFingerprint()
            );
            objectVersionsPair.setType(changed ? ObjectVersionsPair.Type.OBJECT_IS_UPDATED : ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED);
        }
        return objectVersionsPair;
    }

    /**
     * Adds a deletion pair for each registered, not yet deleted version whose name none of the
     * prepared pairs carries as new version.
     */
    public static void createDeletedObjectVersionsPairsForNotFoundObjects(
        List<ObjectVersionsPair> preparedObjectVersionsPairs,
        Map<String, TrackedObject> lastRegisteredVersionsMap
    ) {
        Set<String> foundObjectNames = preparedObjectVersionsPairs.stream()
            .map(ObjectVersionsPair::getNewVersionObject)
            .filter(Objects::nonNull)
            .map(TrackedObject::getName)
            .collect(Collectors.toSet());
        for (TrackedObject lastRegisteredVersion : lastRegisteredVersionsMap.values()) {
            if (!lastRegisteredVersion.isDeleted() && !foundObjectNames.contains(lastRegisteredVersion.getName())) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair(null, lastRegisteredVersion);
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                preparedObjectVersionsPairs.add(objectVersionsPair);
            }
        }
    }
}
