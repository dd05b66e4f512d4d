package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.AccountType;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * The authentication a session token stands for: the principal's name (email or client id), its
 * organization, its authorities and the kind of account. Always authenticated; it is serialized into
 * the token store.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class IrtAuthenticationToken extends AbstractAuthenticationToken {

    private final String principal;
    private final String organizationId;
    private final AccountType accountType;

    public IrtAuthenticationToken(String principal, String organizationId, Collection<? extends GrantedAuthority> authorities,
                                  AccountType accountType) {
        super(authorities);
        this.principal = principal;
        this.organizationId = organizationId;
        this.accountType = accountType;
        setAuthenticated(true);
    }

    /**
     * No credentials are kept.
     */
    @Override
    public Object getCredentials() {
        return null;
    }
}
