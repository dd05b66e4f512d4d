package com.garravan.irt.common.dto.smartagentcreation;

import com.garravan.irt.common.model.enumeration.Platform;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The least needed to create an agent; the APIs are configured in later steps.
 */
@Getter
@Setter
@ToString
public class CreateAgentWithMinimalConfigurationRequest {

    private String systemId;
    private String description;
    private Platform platform;
    private String cloudPlatformType;
    private String tenantHost;
}
