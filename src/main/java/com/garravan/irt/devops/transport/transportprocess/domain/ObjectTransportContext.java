package com.garravan.irt.devops.transport.transportprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The transport of one object to the target in a transport process: the target transport item,
 * the tracked object version taken from the previous landscape item, and the outcome.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = {"sourceTrackedObject", "prevTrackedObject"})
public class ObjectTransportContext implements Serializable {

    /**
     * Id of the target transport item this context reports on.
     */
    private String transportItemId;
    /**
     * The tracked object as it is in the source landscape item.
     */
    private TrackedObject sourceTrackedObject;
    /**
     * The tracked object version of the previous landscape item: the version to upload.
     */
    private TrackedObject prevTrackedObject;
    private TransportProcessStatus status;
    private String errorMessage;
    private String warningMessage;
    private String infoMessage;
    private boolean deploymentTriggered;
    private TransportedObject transportedObject;
    /**
     * For a B2B object of an archive kept since the transport was created: the id of a newer
     * version of the object (taken from another transport) that replaces it in the archive.
     */
    private String b2bAuxiliaryTrackedObjectIdUsedForReplacement;

    @JsonIgnore
    public TrackedObjectType getSourceTrackedObjectType() {
        return sourceTrackedObject != null ? sourceTrackedObject.getObjectType() : null;
    }

    @JsonIgnore
    public String getSourceTrackedObjectName() {
        return sourceTrackedObject != null ? sourceTrackedObject.getName() : null;
    }

    /**
     * Adds a line to the warning message, keeping what is already there.
     */
    public void appendToWarningMessage(String message) {
        warningMessage = append(warningMessage, message);
    }

    /**
     * Adds a line to the error message, keeping what is already there.
     */
    public void appendToErrorMessage(String message) {
        errorMessage = append(errorMessage, message);
    }

    /**
     * Adds a line to the info message, keeping what is already there.
     */
    public void appendToInfoMessage(String message) {
        infoMessage = append(infoMessage, message);
    }

    private static String append(String current, String message) {
        if (message == null || message.isEmpty()) {
            return current;
        }
        return current == null || current.isEmpty() ? message : current + "\n" + message;
    }
}
