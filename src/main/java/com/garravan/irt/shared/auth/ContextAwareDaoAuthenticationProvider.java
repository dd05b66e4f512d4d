/*
 * Extends the DAO authentication provider so each failed attempt publishes a LogonFailedEvent
 * before the original exception is rethrown, leaving outcomes unchanged. For the event it reloads
 * the user to tell unknown users from wrong passwords, picks an organization id and reads the
 * client address from request details. The event is tagged with the account type given at
 * construction.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.audit.events.LogonFailReason;
import com.garravan.irt.audit.events.LogonFailedEvent;
import com.garravan.irt.common.exception.LicenseExpiredException;
import com.garravan.irt.common.model.auth.UserFromOrganization;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.common.model.enumeration.DeploymentType;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

@Slf4j
public class ContextAwareDaoAuthenticationProvider extends DaoAuthenticationProvider {

    private final ApplicationEventPublisher eventPublisher;
    private final Environment env;
    /**
     * Recorded on every failure event as the logon type.
     */
    private final AccountType logonMethod;

    public ContextAwareDaoAuthenticationProvider(
        UserDetailsService userDetailsService, ApplicationEventPublisher eventPublisher, Environment env, AccountType logonMethod
    ) {
        super(userDetailsService);
        this.eventPublisher = eventPublisher;
        this.env = env;
        this.logonMethod = logonMethod;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        try {
            return super.authenticate(authentication);
        } catch (AuthenticationException | LicenseExpiredException e) {
            publishLogonFailedAuditEvent(authentication, e);
            throw e;
        }
    }

    private void publishLogonFailedAuditEvent(Authentication authentication, Exception e) {
        // Assumes the submitted principal is a username String, as in a username/password token.
        final String username = (String) authentication.getPrincipal();
        // This second lookup runs only on failure and serves only to classify the reason and find
        // the organization.
        final Optional<UserFromOrganization> user = checkWhetherUserExisted(username);
        final boolean isUserPresent = user.isPresent();
        final LogonFailReason logonFailReason = determineReason(e, isUserPresent);


        // Falls back in order: the loaded user's own organization id, then organization.default.id
        // when irt.deployment-type matches ON_PREMISE ignoring case, otherwise null.
        final String organizationId = user.map(UserFromOrganization::getOrganizationId).orElseGet(() -> {
            final String runningEnvironment = env.getProperty("irt.deployment-type");
            if (DeploymentType.ON_PREMISE.getTitle().equalsIgnoreCase(runningEnvironment)) {
                return env.getProperty("organization.default.id");
            } else {
                return null;
            }
        });

        final String remoteIpAddress = determineRemoteIpAddress(authentication);

        publishLogonFailedAuditEvent(authentication, logonFailReason, organizationId, remoteIpAddress);
    }

    private String determineRemoteIpAddress(Authentication authentication) {
        Object details = authentication.getDetails();
        if (details instanceof WebAuthenticationDetails webDetails) {
            return webDetails.getRemoteAddress();
        }
        // Callers without web request details are recorded as "unknown".
        return "unknown";
    }

    /**
     * Any exception from the lookup, including not-found or a failed cast to UserFromOrganization,
     * counts as no user.
     */
    private Optional<UserFromOrganization> checkWhetherUserExisted(String username) {
        try {
            UserDetailsService userDetailsService = super.getUserDetailsService();
            UserFromOrganization userDetails = (UserFromOrganization) userDetailsService.loadUserByUsername(username);
            return Optional.of(userDetails);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Checks run in order and the first match wins. Bad credentials split on whether the user
     * loaded: an existing user gives BAD_CREDENTIALS, a missing one USER_NOT_FOUND. An internal
     * service exception counts as license expiration only when its message contains the lowercase
     * word license.
     */
    private LogonFailReason determineReason(Exception e, boolean isUserPresent) {
        if (e instanceof LockedException) {
            return LogonFailReason.ACCOUNT_LOCKED;
        }
        if (e instanceof BadCredentialsException) {
            if (isUserPresent) {
                return LogonFailReason.BAD_CREDENTIALS;
            }
            return LogonFailReason.USER_NOT_FOUND;
        }
        if (e instanceof LicenseExpiredException) {
            return LogonFailReason.LICENSE_EXPIRATION;
        }
        if (e instanceof InternalAuthenticationServiceException && e.getMessage().contains("license")) {
            return LogonFailReason.LICENSE_EXPIRATION;
        }
        return LogonFailReason.OTHER;
    }

    private void publishLogonFailedAuditEvent(
        Authentication authentication, LogonFailReason r, String organizationId, String remoteIpAddress
    ) {

        final String username = (String) authentication.getPrincipal();

        // Builds the event from the reason, address and organization already resolved, reading the
        // username again from the principal.
        LogonFailedEvent logonFailedEvent = new LogonFailedEvent(this, username, organizationId)
            .withLogonType(logonMethod)
            .withReason(r)
            .withRemoteIdAddress(remoteIpAddress);
        eventPublisher.publishEvent(logonFailedEvent);
    }

}
