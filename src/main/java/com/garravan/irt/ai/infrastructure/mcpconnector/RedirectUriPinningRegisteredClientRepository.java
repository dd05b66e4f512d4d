/*
 * Wraps another RegisteredClientRepository and refuses to save a client unless every one of its
 * redirect URIs is in a fixed allow-list. Lookups pass straight to the delegate with debug
 * logging. Only saves are checked, so clients already held by the delegate are returned unchanged.
 */
package com.garravan.irt.ai.infrastructure.mcpconnector;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;

@Slf4j
public class RedirectUriPinningRegisteredClientRepository implements RegisteredClientRepository {

    private final RegisteredClientRepository delegate;

    private final Set<String> allowedRedirectUris;

    public RedirectUriPinningRegisteredClientRepository(
            RegisteredClientRepository delegate,
            Set<String> allowedRedirectUris) {
        this.delegate = delegate;
        // Set.copyOf makes an immutable copy, so later changes to the caller's set do not alter
        // the allow-list; it throws on a null set or a null element.
        this.allowedRedirectUris = Set.copyOf(allowedRedirectUris);
    }

    @Override
    public void save(RegisteredClient registeredClient) {
        log.debug("#save: clientId={}, clientName={}, redirectUris={}", registeredClient.getClientId(), registeredClient.getClientName(), registeredClient.getRedirectUris());
        // Each URI must match an entry exactly, by case-sensitive string equality with no prefix
        // matching. A client with no redirect URIs passes the loop and is saved. The first
        // mismatch throws before the delegate is called, so nothing is persisted.
        for (String redirectUri : registeredClient.getRedirectUris()) {
            if (!allowedRedirectUris.contains(redirectUri)) {
                throw new IllegalArgumentException(
                        "Refusing to register client with non-allow-listed redirect_uri: " + redirectUri
                );
            }
        }
        delegate.save(registeredClient);
    }

    @Override
    public RegisteredClient findById(String id) {
        log.debug("#findById: id={}", id);
        return delegate.findById(id);
    }

    @Override
    public RegisteredClient findByClientId(String clientId) {
        log.debug("#findByClientId: clientId={}", clientId);
        return delegate.findByClientId(clientId);
    }
}
