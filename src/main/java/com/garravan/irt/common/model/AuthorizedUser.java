package com.garravan.irt.common.model;

/**
 * The authenticated principal as the application sees it: a user account or a technical user
 * (OAuth client).
 */
public interface AuthorizedUser {

    String getId();

    String getName();

    String getEmail();

    String getOrganizationId();

    /**
     * Stable id of the principal written into audit data (the email of a user, the client name of
     * a technical user).
     */
    String getTechnicalId();

    boolean hasUserRole(String userRole);

    boolean isTechnical();
}
