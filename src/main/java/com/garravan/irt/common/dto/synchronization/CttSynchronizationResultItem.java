package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Per object type summary of a synchronization run: which tracked objects were created, updated
 * (old id, new id), deleted or found effectively equal.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CttSynchronizationResultItem implements Serializable {

    private TrackedObjectType objectType;
    private int countTotal;
    private int countFailed;
    private boolean finished;
    private List<String> createdObjectIds = new ArrayList<>();
    /**
     * Pairs of previous version id (left) and new version id (right).
     */
    private List<Pair<String, String>> updatedObjectIds = new ArrayList<>();
    private List<String> deletedObjectIds = new ArrayList<>();
    private List<String> effectivelyEqualObjectIds = new ArrayList<>();
    private List<String> newVersionIds = new ArrayList<>();
    private Set<String> processedGroupIds = new LinkedHashSet<>();
    private List<String> errorMessages = new ArrayList<>();

    public CttSynchronizationResultItem(TrackedObjectType objectType) {
        this.objectType = objectType;
    }

    /**
     * Sorts one object's result into the matching list.
     */
    public void addObjectSynchronizationResult(CttObjectSynchronizationResult result) {
        if (result.getGroupId() != null) {
            processedGroupIds.add(result.getGroupId());
        }
        if (result.isSynchronizationFailed()) {
            countFailed++;
            if (result.getErrorMessage() != null) {
                errorMessages.add(result.getErrorMessage());
            }
            return;
        }
        if (result.isObjectDeleted()) {
            deletedObjectIds.add(result.getTrackedObjectId());
        } else if (result.isNewObjectCreated()) {
            createdObjectIds.add(result.getTrackedObjectId());
        } else if (result.getPreviousTrackedObjectId() != null && !result.getPreviousTrackedObjectId().equals(result.getTrackedObjectId())) {
            updatedObjectIds.add(Pair.of(result.getPreviousTrackedObjectId(), result.getTrackedObjectId()));
        } else if (result.isObjectsAreEffectivelyEqual()) {
            effectivelyEqualObjectIds.add(result.getTrackedObjectId());
        } else if (!result.isVersionsAreEqual() && result.getTrackedObjectId() != null) {
            newVersionIds.add(result.getTrackedObjectId());
        }
    }

    public void merge(CttSynchronizationResultItem another) {
        countTotal += another.getCountTotal();
        countFailed += another.getCountFailed();
        createdObjectIds.addAll(another.getCreatedObjectIds());
        updatedObjectIds.addAll(another.getUpdatedObjectIds());
        deletedObjectIds.addAll(another.getDeletedObjectIds());
        effectivelyEqualObjectIds.addAll(another.getEffectivelyEqualObjectIds());
        newVersionIds.addAll(another.getNewVersionIds());
        processedGroupIds.addAll(another.getProcessedGroupIds());
        errorMessages.addAll(another.getErrorMessages());
    }
}
