package com.garravan.irt.audit.events;

import com.garravan.irt.common.model.enumeration.AccountType;

import lombok.Getter;

/**
 * Published when a logon attempt fails; carries the logon type, the reason and the caller's
 * address.
 */
@Getter
public class LogonFailedEvent extends AuditApplicationEvent {

    private AccountType logonType;
    private LogonFailReason reason;
    private String remoteIpAddress;

    public LogonFailedEvent(Object source, String username, String organizationId) {
        super(source, username, organizationId);
    }

    public LogonFailedEvent withLogonType(AccountType logonType) {
        this.logonType = logonType;
        return this;
    }

    public LogonFailedEvent withReason(LogonFailReason reason) {
        this.reason = reason;
        return this;
    }

    public LogonFailedEvent withRemoteIdAddress(String remoteIpAddress) {
        this.remoteIpAddress = remoteIpAddress;
        return this;
    }
}
