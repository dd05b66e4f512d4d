package com.garravan.irt.audit.events;

import com.garravan.irt.common.model.enumeration.AccountType;

import java.util.List;

import lombok.Getter;

/**
 * Published when a session token is issued; carries the granted authority names and the account
 * type.
 */
@Getter
public class SuccessfulAuthenticationEvent extends AuditApplicationEvent {

    private List<String> authoritiesNames = List.of();
    private AccountType accountType;

    public SuccessfulAuthenticationEvent(Object source, String username, String organizationId) {
        super(source, username, organizationId);
    }

    public SuccessfulAuthenticationEvent withAuthoritiesNames(List<String> authoritiesNames) {
        this.authoritiesNames = authoritiesNames;
        return this;
    }

    public SuccessfulAuthenticationEvent withAccountType(AccountType accountType) {
        this.accountType = accountType;
        return this;
    }
}
