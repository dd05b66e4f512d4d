package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A stored user role (table user_role): its id and its name, one of the enumeration UserRole's
 * names.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class UserRole extends AbstractEntity {

    private String name;
}
