package com.garravan.irt.common.model.auth;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.springframework.security.core.GrantedAuthority;

/**
 * A local user account as a security principal: email as username, the stored password hash, the
 * role authorities and the user's organization.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class User extends org.springframework.security.core.userdetails.User implements UserFromOrganization {

    private final String organizationId;

    public User(String username, String password, boolean enabled, Collection<? extends GrantedAuthority> authorities,
                String organizationId) {
        super(username, password, enabled, true, true, true, authorities);
        this.organizationId = organizationId;
    }
}
