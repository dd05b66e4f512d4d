package com.garravan.irt.common.dto.smartagentcreation;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Web UI address and user credentials of the tenant for an agent.
 */
@Getter
@Setter
@ToString(exclude = "password")
public class WebApiConfigurationRequest {

    private String agentId;
    private String webUiUrl;
    private String username;
    private String password;
}
