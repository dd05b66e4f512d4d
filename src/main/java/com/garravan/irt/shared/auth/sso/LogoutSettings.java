package com.garravan.irt.shared.auth.sso;

import lombok.Getter;
import lombok.Setter;

/**
 * How an SSO session ends at the identity provider: a single-logout URL the browser is sent to, or
 * a token revocation endpoint (RFC 7009) called by the server.
 */
@Getter
@Setter
public class LogoutSettings {

    /**
     * Single-logout URL of the identity provider; wins over revokeTokenUrl when both are set.
     */
    private String url;

    /**
     * Query parameter carrying the URL the provider returns to after logout, e.g.
     * post_logout_redirect_uri; left out when blank.
     */
    private String redirectParameterName;

    /**
     * Where the provider sends the browser after logout.
     */
    private String redirectUrl;

    /**
     * Token revocation endpoint of the identity provider.
     */
    private String revokeTokenUrl;
}
