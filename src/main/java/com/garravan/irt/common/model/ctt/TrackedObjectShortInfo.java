/*
 * Serializable short summary of a tracked object, adding display, agent, type, grouping, version
 * and deletion fields to the id and name kept by GeneralShortInfo.
 */
package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TrackedObjectShortInfo extends GeneralShortInfo implements Serializable {

    private String displayedName;
    private String agentId;
    private TrackedObjectType trackedObjectType;
    private String swcName;
    private String groupId;
    private String version;
    private String externalVersionId;
    private boolean deleted;
    private boolean configureOnlyContent;

    /**
     * Putting the builder on this constructor lets builder calls also set id and name, which go to
     * the superclass constructor.
     */
    @Builder
    public TrackedObjectShortInfo(
            String id,
            String name,
            String displayedName,
            String agentId,
            TrackedObjectType trackedObjectType,
            String swcName,
            String groupId,
            String version,
            String externalVersionId,
            boolean deleted,
            boolean configureOnlyContent
    ) {
        super(id, name);
        this.agentId = agentId;
        this.displayedName = displayedName;
        this.trackedObjectType = trackedObjectType;
        this.swcName = swcName;
        this.groupId = groupId;
        this.version = version;
        this.externalVersionId = externalVersionId;
        this.deleted = deleted;
        this.configureOnlyContent = configureOnlyContent;
    }

    // Falls back to the object name when no display name is set
    public String getDisplayedName() {
        // Only null triggers the fallback, so an empty display name is returned as it is.
        return displayedName == null ? name : displayedName;
    }

    public String getTrackedObjectTypeTitle() {
        // A missing type gives a null title instead of a NullPointerException.
        return trackedObjectType != null ? trackedObjectType.getTitle() : null;
    }

}
