package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.dao.IrtOauthClientMapper;
import com.garravan.irt.shared.auth.api_key.ApiKeyUser;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Loads registered API clients by client id for the client credentials logon: the stored secret
 * hash is the password, and each scope entry (e.g. "agent:read") becomes an authority of the same
 * name, as the API controllers check it with hasAuthority.
 */
public class ApiClientsUserDetailsService implements UserDetailsService {

    private final IrtOauthClientMapper irtOauthClientMapper;

    public ApiClientsUserDetailsService(IrtOauthClientMapper irtOauthClientMapper) {
        this.irtOauthClientMapper = irtOauthClientMapper;
    }

    @Override
    public UserDetails loadUserByUsername(String clientId) {
        IrtOauthClient client = irtOauthClientMapper.getByClientId(clientId);
        String secretHash = client != null ? irtOauthClientMapper.getClientSecretByClientId(clientId) : null;
        if (client == null || secretHash == null) {
            throw new UsernameNotFoundException("Unknown API client");
        }
        return new ApiKeyUser(client.getClientId(), secretHash, client.getOrganizationId(), toAuthorities(client));
    }

    /**
     * Scope entries are separated by spaces or commas; "agent:read ctt:sync" gives the authorities
     * agent:read and ctt:sync.
     */
    private static List<GrantedAuthority> toAuthorities(IrtOauthClient client) {
        String scope = client.getDeserializedAdditionalData().getScope();
        if (StringUtils.isBlank(scope)) {
            return List.of();
        }
        return Arrays.stream(scope.split("[\\s,]+"))
            .filter(StringUtils::isNotBlank)
            .map(name -> (GrantedAuthority) new SimpleGrantedAuthority(name))
            .toList();
    }
}
