package com.garravan.irt.common.model;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Link between a tag and a tracked object group (all versions of one object), optionally read
 * with the tag name and a short view of the object.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TagToTrackedObjectGroupLink implements Serializable {

    private String tagId;

    private String trackedObjectGroupId;

    private String tagName;

    private TrackedObjectShortInfo trackedObjectShortInfo;

    public TagToTrackedObjectGroupLink(String tagId, String trackedObjectGroupId) {
        this.tagId = tagId;
        this.trackedObjectGroupId = trackedObjectGroupId;
    }

    /**
     * Identifies a tracked object across versions by agent, type and name.
     */
    public record TrackedObjectKey(String agentId, TrackedObjectType trackedObjectType, String name) implements Serializable {

        public TrackedObjectKey(TrackedObjectShortInfo trackedObjectShortInfo) {
            this(trackedObjectShortInfo.getAgentId(), trackedObjectShortInfo.getTrackedObjectType(), trackedObjectShortInfo.getName());
        }
    }
}
