package com.garravan.irt.common.dto.smartagentcreation;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * OAuth client credentials for sending messages to the tenant's iFlow endpoints for an agent.
 */
@Getter
@Setter
@ToString(exclude = "clientSecret")
public class IflowMessageApiConfigurationRequest {

    private String agentId;
    private String iflowHost;
    private String oauthTokenUrl;
    private String clientId;
    private String clientSecret;
}
