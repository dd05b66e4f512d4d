package com.garravan.integration.cpi.entity.security;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * OAuth2 client credentials (OAuth2ClientCredentials entity set); the secret is never returned.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class OAuth2ClientCredentials extends SecurityContent {

    private String tokenServiceUrl;
    private String clientId;
    private String clientAuthentication;
    private String scope;
    private String scopeContentType;
    private String resource;
    private String audience;
}
