package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Links TPM objects into a version chain ({@link TrackedObject#getPreviousVersionId()},
 * {@link TrackedObject#getNextVersionId()}, {@link TrackedObject#getRevision()}) and marks the
 * actual version ({@link TrackedObject#isTpmVersionedObjectActual()}).
 */
public final class TpmVersionChainLinker {

    private TpmVersionChainLinker() {
    }

    /**
     * Sorts {@code allTrackedObjectsInGroup} by {@code comparator} and links the objects in that order —
     * assigning {@code revision}, {@code previousVersionId}/{@code nextVersionId} in memory and persisting
     * only the objects whose chain or actual-version marker actually changed. The latest not deleted object
     * (or the last one if all are deleted) is marked as the actual version.
     */
    public static void linkObjectsInGroup(List<TrackedObject> allTrackedObjectsInGroup,
                                          Comparator<TrackedObject> comparator,
                                          TrackedObjectDao trackedObjectDao,
                                          boolean batchMode) {
        // Sorting in place means the caller's list order changes, and revision numbers are
        // assigned from this order, so the comparator defines the chain.
        allTrackedObjectsInGroup.sort(comparator);
        int latestNotDeletedIndex = -1;
        for (int i = allTrackedObjectsInGroup.size() - 1; i >= 0; i--) {
            if (!allTrackedObjectsInGroup.get(i).isDeleted()) {
                latestNotDeletedIndex = i;
                break;
            }
        }

        // If every object is deleted, the last one in sort order is marked actual; an empty list
        // leaves this at -1 and the loop below does nothing.
        int representativeIndex = latestNotDeletedIndex != -1 ? latestNotDeletedIndex : allTrackedObjectsInGroup.size() - 1;
        for (int i = 0; i < allTrackedObjectsInGroup.size(); i++) {
            // Revisions are 1-based, so three sorted objects get revisions 1, 2 and 3.
            int revision = i + 1;
            TrackedObject currentTrackedObject = allTrackedObjectsInGroup.get(i);
            TrackedObject previousTrackedObject = i > 0 ? allTrackedObjectsInGroup.get(i - 1) : null;
            String previousTrackedObjectId = previousTrackedObject != null ? previousTrackedObject.getId() : null;

            // Modify and save only changed tracked objects
            boolean needToUpdateCurrentObject = false;
            if (currentTrackedObject.getRevision() != revision) {
                currentTrackedObject.setRevision(revision);
                needToUpdateCurrentObject = true;
            }
            if (!Objects.equals(currentTrackedObject.getPreviousVersionId(), previousTrackedObjectId)) {
                currentTrackedObject.setPreviousVersionId(previousTrackedObjectId);
                needToUpdateCurrentObject = true;
            }
            // Only the last object can be left with a stale next link here; earlier objects get
            // their next link set when the following object is processed.
            if (i == allTrackedObjectsInGroup.size() - 1 && currentTrackedObject.getNextVersionId() != null) {
                currentTrackedObject.setNextVersionId(null);
                needToUpdateCurrentObject = true;
            }

            boolean needToUpdatePreviousObject = false;
            // The previous object's next link is fixed while handling the current one, so an
            // object can be saved twice in one pass: once as current and once as previous.
            if (previousTrackedObject != null && !Objects.equals(previousTrackedObject.getNextVersionId(), currentTrackedObject.getId())) {
                previousTrackedObject.setNextVersionId(currentTrackedObject.getId());
                needToUpdatePreviousObject = true;
            }

            // Exactly one object per non-empty group ends up actual; all others are reset to
            // false.
            boolean tpmVersionedObjectActual = i == representativeIndex;
            if (currentTrackedObject.isTpmVersionedObjectActual() != tpmVersionedObjectActual) {
                currentTrackedObject.setTpmVersionedObjectActual(tpmVersionedObjectActual);
                needToUpdateCurrentObject = true;
            }

            if (needToUpdateCurrentObject) {
                trackedObjectDao.update(currentTrackedObject, batchMode);
            }
            if (needToUpdatePreviousObject) {
                trackedObjectDao.update(previousTrackedObject, batchMode);
            }
        }
    }
}
