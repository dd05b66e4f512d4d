package com.garravan.irt.common.model.auth;

/**
 * A logon principal that belongs to an organization.
 */
public interface UserFromOrganization {

    String getOrganizationId();
}
