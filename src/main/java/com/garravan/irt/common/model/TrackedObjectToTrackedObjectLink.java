package com.garravan.irt.common.model;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Link between two tracked objects: the parent uses (references) the child. Two links are equal
 * when they join the same parent and child.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = false, onlyExplicitlyIncluded = true)
public class TrackedObjectToTrackedObjectLink extends AbstractEntity {

    @EqualsAndHashCode.Include
    private String parentId;

    @EqualsAndHashCode.Include
    private String childId;

    private Date creationDate;

    public TrackedObjectToTrackedObjectLink(String parentId, String childId) {
        this.parentId = parentId;
        this.childId = childId;
        this.creationDate = new Date();
    }
}
