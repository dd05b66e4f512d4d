package com.garravan.irt.shared.auth.sso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the SSO (OAuth 2.0 / OpenID Connect) logon beyond Spring's client registrations:
 * extra authorization request parameters, the claims that carry the user's email, name and roles,
 * and the logout.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "irt.auth.oauth")
public class CustomOAuthParameters {

    /**
     * Id of the client registration (spring.security.oauth2.client.registration.ID) the SSO logon
     * starts with.
     */
    private String registrationId = "sso";

    /**
     * Added to every authorization request, e.g. prompt=login.
     */
    private Map<String, String> additionalAuthorizationParameters = new HashMap<>();

    private String emailAttribute = "email";

    private String nameAttribute = "name";

    /**
     * Claim holding the user's roles (a list or a space/comma separated string).
     */
    private String rolesAttribute = "groups";

    /**
     * Roles given to an SSO user whose token names none.
     */
    private List<String> defaultRoles = new ArrayList<>();

    private LogoutSettings logout = new LogoutSettings();
}
