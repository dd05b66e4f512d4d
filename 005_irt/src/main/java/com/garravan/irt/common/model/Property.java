package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A named setting of an organization (or of the application) stored as text.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Property extends AbstractEntity {

    private String organizationId;

    private String name;

    @ToString.Exclude
    private String value;

    public Property(String organizationId, String name, String value) {
        this.organizationId = organizationId;
        this.name = name;
        this.value = value;
    }
}
