package com.garravan.irt.shared.auth.sso;

import com.garravan.irt.common.model.IrtAuthenticationToken;

import org.springframework.security.core.Authentication;

/**
 * Turns an authentication made by an external identity provider (OAuth 2.0 logon or a JWT) into
 * the application's own authentication, keeping the matching local user up to date.
 */
public interface ExternalUserInfoProcessor {

    IrtAuthenticationToken process(Authentication externalAuthentication);
}
