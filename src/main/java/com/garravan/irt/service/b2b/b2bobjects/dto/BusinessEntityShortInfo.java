package com.garravan.irt.service.b2b.b2bobjects.dto;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class BusinessEntityShortInfo extends TrackedObjectShortInfo {

    private String shortName;

    /**
     * Takes the same arguments in the same order as the superclass, plus shortName last.
     */
    public BusinessEntityShortInfo(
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
        String shortName
    ) {
        super(id, name, displayedName, agentId, trackedObjectType, swcName, groupId, version, externalVersionId, deleted, configureOnlyContent);
        this.shortName = shortName;
    }

    /**
     * Copies the tracked-object fields one to one and reads shortName from the deserialized
     * additional data, which therefore must not be null here.
     */
    public static BusinessEntityShortInfo fromTrackedObject(TrackedObject trackedObject) {
        return new BusinessEntityShortInfo(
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
            trackedObject.getDeserializedAdditionalData().getTpmBusinessEntityShortName()
        );
    }
}
