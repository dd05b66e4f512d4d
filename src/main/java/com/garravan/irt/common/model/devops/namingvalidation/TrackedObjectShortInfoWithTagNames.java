/*
 * Extends the short tracked-object record with the list of tag names resolved for that object.
 * Lombok generates accessors, a no-argument constructor, an all-arguments constructor and
 * equals/hashCode that include the parent's fields.
 */
package com.garravan.irt.common.model.devops.namingvalidation;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectShortInfoWithTagNames extends TrackedObjectShortInfo implements Serializable {

    private List<String> resolvedTagsForCurrentObject;

    public TrackedObjectShortInfoWithTagNames(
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
        List<String> resolvedTagsForCurrentObject
    ) {
        // The parent's fields go through the superclass constructor, because Lombok's
        // all-arguments constructor here takes only the tag list; this constructor is the one that
        // sets all fields at once.
        super(id, name, displayedName, agentId, trackedObjectType, swcName, groupId, version, externalVersionId, deleted, configureOnlyContent);
        this.resolvedTagsForCurrentObject = resolvedTagsForCurrentObject;
    }
}
