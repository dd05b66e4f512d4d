package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A technical principal (an OAuth client of the organization); it has no email and no user roles.
 */
@Data
@NoArgsConstructor
public class TechnicalUser implements AuthorizedUser, Serializable {

    private String id;

    private String name;

    private String technicalId;

    private String organizationId;

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public boolean hasUserRole(String userRole) {
        return false;
    }

    @Override
    public boolean isTechnical() {
        return true;
    }
}
