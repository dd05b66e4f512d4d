package com.garravan.irt.shared.auth.api_key;

import com.garravan.irt.common.model.auth.UserFromOrganization;

import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * An API client as a security principal: its client id, the hash of its secret, its organization
 * and the authorities its scope grants.
 */
@Getter
@ToString(exclude = "password")
public class ApiKeyUser implements UserDetails, UserFromOrganization {

    private final String username;
    private final String password;
    private final String organizationId;
    private final List<GrantedAuthority> authorities;

    public ApiKeyUser(String username, String password, String organizationId, Collection<? extends GrantedAuthority> authorities) {
        this.username = username;
        this.password = password;
        this.organizationId = organizationId;
        this.authorities = List.copyOf(authorities);
    }
}
