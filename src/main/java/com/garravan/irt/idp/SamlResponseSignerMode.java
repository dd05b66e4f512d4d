package com.garravan.irt.idp;

/**
 * Who a SAML response is signed for; decides the role collection put into the assertion.
 */
public enum SamlResponseSignerMode {
    /**
     * The tool's own logon to the tenant web UI ("Admin" role collection).
     */
    GARRAVAN_TOOL,
    /**
     * A request of an OAuth client with the idp:sign scope ("Developer" role collection).
     */
    IDP_SIGN_OAUTH_CLIENT
}
