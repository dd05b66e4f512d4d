package com.garravan.irt.common.model;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Link between two tracked objects: the parent uses (references) the child.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class TrackedObjectToTrackedObjectLink extends AbstractEntity {

    private String parentId;

    private String childId;

    private Date creationDate;
}
