package com.garravan.integration.cpi.entity.security.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Creating or changing OAuth2 client credentials.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class OAuth2ClientCredentialsRequest extends SecurityContentRequest {

    private String tokenServiceUrl;
    private String clientId;
    @ToString.Exclude
    private String clientSecret;
    private String clientAuthentication;
    private String scope;
    private String scopeContentType;
    private String resource;
    private String audience;
}
