package com.garravan.irt.audit;

import com.garravan.irt.audit.events.LogonFailedEvent;
import com.garravan.irt.audit.events.SuccessfulAuthenticationEvent;
import com.garravan.irt.audit.events.UserLogoutEvent;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Writes the logon, logon failure and logout audit events to the audit log.
 */
@Slf4j
@Component
public class AuthenticationAuditListener {

    @EventListener
    public void onLogon(SuccessfulAuthenticationEvent event) {
        log.info("AUDIT logon: user={}, organization={}, accountType={}, authorities={}",
            event.getUsername(), event.getOrganizationId(), event.getAccountType(), event.getAuthoritiesNames());
    }

    @EventListener
    public void onLogonFailed(LogonFailedEvent event) {
        log.warn("AUDIT logon failed: user={}, organization={}, logonType={}, reason={}, remoteAddress={}",
            event.getUsername(), event.getOrganizationId(), event.getLogonType(), event.getReason(), event.getRemoteIpAddress());
    }

    @EventListener
    public void onLogout(UserLogoutEvent event) {
        log.info("AUDIT logout: user={}, organization={}", event.getUsername(), event.getOrganizationId());
    }
}
