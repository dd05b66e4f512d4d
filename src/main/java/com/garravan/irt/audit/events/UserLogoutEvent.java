package com.garravan.irt.audit.events;

/**
 * Published when a user's session token is revoked on logout.
 */
public class UserLogoutEvent extends AuditApplicationEvent {

    public UserLogoutEvent(Object source, String username, String organizationId) {
        super(source, username, organizationId);
    }
}
