package com.garravan.irt.service.b2b.b2bobjects.dto;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class MagVersionShortInfo extends TrackedObjectShortInfo {

    private String integrationAdvisoryObjectStatus;

    /**
     * Takes the same arguments in the same order as the superclass, plus
     * integrationAdvisoryObjectStatus last.
     */
    public MagVersionShortInfo(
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
        String integrationAdvisoryObjectStatus
    ) {
        super(id, name, displayedName, agentId, trackedObjectType, swcName, groupId, version, externalVersionId, deleted, configureOnlyContent);
        this.integrationAdvisoryObjectStatus = integrationAdvisoryObjectStatus;
    }

    /**
     * Copies the tracked-object fields one to one and reads the advisory status from the
     * deserialized additional data, which must not be null for this call to succeed.
     */
    public static MagVersionShortInfo fromTrackedObject(TrackedObject trackedObject) {
        return new MagVersionShortInfo(
            trackedObject.getId(),
            trackedObject.getName(),
            trackedObject.getDisplayedName(),
            trackedObject.getAgentId(),
            trackedObject.getObjectType(),
            trackedObject.getSwcName(),
            trackedObject.getGroupId(),
            trackedObject.getVersion(),
            trackedObject.getExternalVersionId(),
            trackedObject.isDeleted(),
            trackedObject.isConfigureOnlyContent(),
            trackedObject.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus()
        );
    }
}
