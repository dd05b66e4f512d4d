package com.garravan.irt.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * The application's own top-level settings (prefix irt).
 */
@Getter
@Setter
@Configuration
@ConfigurationProperties(prefix = "irt")
public class IrtConfigurationProperties {

    /**
     * How users log on; local user accounts unless set.
     */
    private LogonMode logonMode = LogonMode.LOCAL_USERS;
}
