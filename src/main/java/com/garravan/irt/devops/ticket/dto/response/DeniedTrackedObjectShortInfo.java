/*
 * Adds a denial reason to the short tracked-object info, so a refused object can be reported
 * together with why it was refused. The static factory builds this form from a denied-object
 * record: it reads every descriptive field from the record's wrapped tracked object and the reason
 * from the record itself.
 */
package com.garravan.irt.devops.ticket.dto.response;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.dto.DeniedTrackedObject;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DeniedTrackedObjectShortInfo extends TrackedObjectShortInfo implements Serializable {

    private String reason;

    public DeniedTrackedObjectShortInfo(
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
            boolean configureOnlyContent,
            String reason
    ) {
        // Arguments go to the superclass in the order they are declared here. Because several are
        // plain strings, swapping two of them would still compile but would put the data in the
        // wrong fields.
        super(id, name, displayedName, agentId, trackedObjectType, swcName, groupId, version, externalVersionId, deleted, configureOnlyContent);
        this.reason = reason;
    }

    /**
     * The version argument comes from getVersionIfVersionedFlagIsTrue, not from a plain version
     * getter. A record whose trackedObject() is null fails at the first getter call.
     */
    public static DeniedTrackedObjectShortInfo from(DeniedTrackedObject denied) {
        TrackedObject trackedObject = denied.trackedObject();
        return new DeniedTrackedObjectShortInfo(
                trackedObject.getId(),
                trackedObject.getName(),
                trackedObject.getDisplayedName(),
                trackedObject.getAgentId(),
                trackedObject.getObjectType(),
                trackedObject.getSwcName(),
                trackedObject.getGroupId(),
                trackedObject.getVersionIfVersionedFlagIsTrue(),
                trackedObject.getExternalVersionId(),
                trackedObject.isDeleted(),
                trackedObject.isConfigureOnlyContent(),
                denied.reason()
        );
    }

}
