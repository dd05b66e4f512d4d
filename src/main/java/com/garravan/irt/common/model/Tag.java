package com.garravan.irt.common.model;

import com.garravan.irt.common.model.ctt.tag.TagScope;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A tag put on tracked objects (by users, tagging rules or naming convention rules) and tickets.
 * Technical tags are managed by the tool and hidden from ordinary tag lists.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Tag extends AbstractEntity {

    private String organizationId;

    private String name;

    private String color;

    private String description;

    private boolean technical;

    private TagScope tagScope;

    @Override
    public String getEntityTitle() {
        return name;
    }
}
