package com.garravan.integration.common.auth.customidp;

/**
 * Signs the SAML response a custom identity provider returns for a SAML request of the SAP web UI
 * login, so the library can log on to the tenant on behalf of an agent.
 */
public interface SamlResponseSigner {

    /**
     * Returns the signed SAML response (Base64) answering the SAML request with the given id.
     */
    String sign(String agentId, String samlRequestId);
}
