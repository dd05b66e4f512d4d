package com.garravan.irt.audit.events;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Base of the audit events published on logon and logout: who (username) in which organization.
 */
@Getter
public abstract class AuditApplicationEvent extends ApplicationEvent {

    private final String username;
    private final String organizationId;

    protected AuditApplicationEvent(Object source, String username, String organizationId) {
        super(source);
        this.username = username;
        this.organizationId = organizationId;
    }
}
