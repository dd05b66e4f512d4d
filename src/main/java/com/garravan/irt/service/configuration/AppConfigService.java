package com.garravan.irt.service.configuration;

import com.garravan.irt.ai.infrastructure.mcpconnector.McpConnectorEnablement;
import com.garravan.irt.config.IrtConfigurationProperties;
import com.garravan.irt.rest.dto.AppConfigDto;
import com.garravan.irt.shared.auth.sso.CustomOAuthParameters;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * The features state of this installation, as the settings give it: logon mode, SSO start URL, AI
 * assistant and MCP connector switches.
 */
@Service
@RequiredArgsConstructor
public class AppConfigService {

    static final String SSO_LOGIN_START_URL = "/oauth2/authorization/";

    private final IrtConfigurationProperties irtConfigurationProperties;
    private final CustomOAuthParameters customOAuthParameters;
    private final Environment environment;

    /**
     * A fresh object on each call, so callers may change it.
     */
    public AppConfigDto getFeaturesState() {
        AppConfigDto appConfigDto = new AppConfigDto();
        appConfigDto.setLogonMode(irtConfigurationProperties.getLogonMode());
        appConfigDto.setJvmMajorVersion(String.valueOf(Runtime.version().feature()));
        if (appConfigDto.isSsoLogonEnabled()) {
            appConfigDto.setSsoLoginStartUrl(SSO_LOGIN_START_URL + customOAuthParameters.getRegistrationId());
        }
        appConfigDto.setAiAssistantEnabled(environment.getProperty("irt.ai.assistant.enabled", Boolean.class, false));
        appConfigDto.setMcpConnectorEnabled(McpConnectorEnablement.isEnabled(environment));
        return appConfigDto;
    }
}
