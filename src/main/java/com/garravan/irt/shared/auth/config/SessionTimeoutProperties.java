package com.garravan.irt.shared.auth.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Lifetime of session tokens, in seconds: an absolute limit from creation and an idle limit from
 * the last use.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "irt.auth.session-timeout")
public class SessionTimeoutProperties {

    private AccessToken accessToken = new AccessToken();

    @Getter
    @Setter
    public static class AccessToken {

        /**
         * Seconds a token stays valid after it was issued.
         */
        private Integer maxValidityPeriod = 86400;

        /**
         * Seconds a token stays valid without being used.
         */
        private Integer maxInactivityPeriod = 3600;
    }
}
