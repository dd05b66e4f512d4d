/*
 * Turns on web security and @Secured method security, and brings the root, SSO, on-premise web
 * security and MCP connector authorization server configurations into the context. It also binds
 * the custom OAuth and MCP connector property classes.
 */
package com.garravan.irt.config;

import com.garravan.irt.ai.infrastructure.mcpconnector.McpConnectorAuthorizationServerConfig;
import com.garravan.irt.ai.infrastructure.mcpconnector.McpConnectorProperties;
import com.garravan.irt.config.security.OnPremiseSecurityBeanFactory;
import com.garravan.irt.config.security.OnPremiseWebSecurityConfig;
import com.garravan.irt.shared.auth.sso.CustomOAuthParameters;
import com.garravan.irt.shared.auth.sso.SsoBeansFactory;
import com.garravan.irt.shared.configuration.RootSecurityConfig;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity(securedEnabled = true)
@Import({
    // The classes listed here are registered as configuration alongside this one, so including
    // OnPremiseAppConfig brings in the whole on-premise security setup.
    RootSecurityConfig.class,
    SsoBeansFactory.class,
    OnPremiseWebSecurityConfig.class,
    OnPremiseSecurityBeanFactory.class,
    McpConnectorAuthorizationServerConfig.class
})
@EnableConfigurationProperties({CustomOAuthParameters.class, McpConnectorProperties.class})
public class OnPremiseAppConfig {
}
