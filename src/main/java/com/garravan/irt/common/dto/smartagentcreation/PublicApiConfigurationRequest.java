package com.garravan.irt.common.dto.smartagentcreation;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * OAuth client credentials of the tenant's public (OData) API for an agent.
 */
@Getter
@Setter
@ToString(exclude = "clientSecret")
public class PublicApiConfigurationRequest {

    private String agentId;
    private String host;
    private String oauthTokenUrl;
    private String clientId;
    private String clientSecret;
}
