package com.garravan.irt.common.dto.synchronization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of synchronizing one tracked object: the new and the previous version id, whether the
 * object was created, unchanged or failed, and the download metrics.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CttObjectSynchronizationResult implements Serializable {

    private String trackedObjectId;
    private String previousTrackedObjectId;
    private String name;
    private TrackedObjectType objectType;
    private String groupId;
    private boolean newObjectCreated;
    private boolean versionsAreEqual;
    /**
     * Set for an object that was deleted in the source system or could not be synchronized.
     */
    private boolean objectDeleted;
    /**
     * Set for a changed object whose stored version was updated in place, as its content is
     * effectively the same.
     */
    private boolean objectsAreEffectivelyEqual;
    private boolean synchronizationFailed;
    private String errorMessage;
    private long downloadTime;
    private long payloadSize;
    private long processingTime;

    public CttObjectSynchronizationResult(String trackedObjectId, String previousTrackedObjectId, String name, TrackedObjectType objectType,
                                          String groupId, boolean newObjectCreated, boolean versionsAreEqual, boolean objectDeleted) {
        this.trackedObjectId = trackedObjectId;
        this.previousTrackedObjectId = previousTrackedObjectId;
        this.name = name;
        this.objectType = objectType;
        this.groupId = groupId;
        this.newObjectCreated = newObjectCreated;
        this.versionsAreEqual = versionsAreEqual;
        this.objectDeleted = objectDeleted;
    }

    public CttObjectSynchronizationResult(String trackedObjectId, String previousTrackedObjectId, String name, TrackedObjectType objectType,
                                          String groupId, boolean newObjectCreated, boolean versionsAreEqual, long downloadTime, long payloadSize) {
        this(trackedObjectId, previousTrackedObjectId, name, objectType, groupId, newObjectCreated, versionsAreEqual, false);
        this.downloadTime = downloadTime;
        this.payloadSize = payloadSize;
    }

    public CttObjectSynchronizationResult(String trackedObjectId, String previousTrackedObjectId, String name, TrackedObjectType objectType,
                                          String groupId, boolean newObjectCreated, boolean versionsAreEqual, boolean objectsAreEffectivelyEqual,
                                          long downloadTime, long payloadSize) {
        this(trackedObjectId, previousTrackedObjectId, name, objectType, groupId, newObjectCreated, versionsAreEqual, false);
        this.objectsAreEffectivelyEqual = objectsAreEffectivelyEqual;
        this.downloadTime = downloadTime;
        this.payloadSize = payloadSize;
    }

    /**
     * A failed synchronization: the error message is kept and the result is excluded from the
     * totals.
     */
    public CttObjectSynchronizationResult(String trackedObjectId, String previousTrackedObjectId, String name, TrackedObjectType objectType,
                                          String groupId, boolean newObjectCreated, boolean versionsAreEqual, boolean objectDeleted,
                                          String errorMessage) {
        this(trackedObjectId, previousTrackedObjectId, name, objectType, groupId, newObjectCreated, versionsAreEqual, objectDeleted);
        this.synchronizationFailed = true;
        this.errorMessage = errorMessage;
    }

    /**
     * For method references that map a result to itself.
     */
    @JsonIgnore
    public CttObjectSynchronizationResult getSelf() {
        return this;
    }
}
