/*
 * Runs the session lifecycle on top of AccessTokensRepository and publishes audit events for logon
 * and logout. storeToken mints a random token, persists it and announces a successful logon.
 * revokeToken first resolves the token to learn who is logging out, deletes it and audits the
 * logout. For SSO users it then picks how the identity-provider side ends from LogoutSettings.
 * Digest-based revocation is passed straight to the repository.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.audit.events.SuccessfulAuthenticationEvent;
import com.garravan.irt.audit.events.UserLogoutEvent;
import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.common.util.StringMaskUtils;
import com.garravan.irt.shared.auth.sso.CustomOAuthParameters;
import com.garravan.irt.shared.auth.sso.LogoutSettings;
import com.garravan.irt.shared.auth.sso.RevokeSsoSessionHandler;
import com.garravan.irt.shared.auth.sso.SloLogoutHandler;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

@Slf4j
public class AccessTokensService {

    private final SloLogoutHandler sloLogoutHandler;
    private final RevokeSsoSessionHandler revokeSsoSessionHandler;
    private final LogoutSettings logoutSettings;
    private final AccessTokensRepository accessTokensRepository;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Compared against BTP_MODE in revokeToken; any other value, including null, takes the normal
     * path.
     */
    private final String logonMode;

    public AccessTokensService(
            AccessTokensRepository accessTokensRepository,
            CustomOAuthParameters customOAuthParameters,
            SloLogoutHandler sloLogoutHandler,
            RevokeSsoSessionHandler revokeSsoSessionHandler,
            ApplicationEventPublisher eventPublisher,
            String logonMode
    ) {
        this.accessTokensRepository = accessTokensRepository;
        // Only the logout settings are kept from the OAuth parameters; they may be null, which
        // doLogout checks.
        this.logoutSettings = customOAuthParameters.getLogout();
        this.sloLogoutHandler = sloLogoutHandler;
        this.revokeSsoSessionHandler = revokeSsoSessionHandler;
        this.eventPublisher = eventPublisher;
        this.logonMode = logonMode;
    }

    /**
     * Returns the raw token, the one copy since only its digest is persisted. The audit event is
     * published only after the insert succeeds, because a failed insert throws first.
     */
    public String storeToken(IrtAuthenticationToken authentication) {
        String token = generateAccessToken();
        accessTokensRepository.storeToken(authentication, token, authentication.getAccountType());
        auditLogonEvent(authentication);
        return token;
    }

    private String generateAccessToken() {
        final SecureRandom secureRandom = new SecureRandom();
        final Base64.Encoder base64Encoder = Base64.getUrlEncoder();
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding, because
        // 24 is a multiple of 3.
        final byte[] randomBytes = new byte[24];
        secureRandom.nextBytes(randomBytes);
        return base64Encoder.encodeToString(randomBytes);
    }

    public Authentication retrieveAuthentication(String authToken) {
        return accessTokensRepository.retrieveAuthentication(authToken);
    }

    public LogoutResponseDto revokeToken(String tokenId) {
        try {
            // In this mode nothing is looked up or deleted and the answer is always SSO_USER.
            if ("BTP_MODE".equals(logonMode)) {
                return new LogoutResponseDto(AccountType.SSO_USER.name());
            }
            // Resolving first identifies the user for the audit event and applies the repository's
            // checks; it also refreshes the last-access time just before the row is deleted.
            IrtAuthenticationToken authentication = (IrtAuthenticationToken) retrieveAuthentication(tokenId);
            accessTokensRepository.revokeToken(tokenId);
            auditLogoutEvent(authentication.getPrincipal().toString(), authentication.getOrganizationId());

            LogoutResponseDto result;
            if (AccountType.SSO_USER == authentication.getAccountType()) {
                result = doLogout(authentication);
            } else {
                result = new LogoutResponseDto(authentication.getAccountType().name());
            }
            return result;
        } catch (CredentialsExpiredException e) {
            // An expired or invalid token was already deleted by the repository before this
            // exception arrived, so logout is still reported as successful.
            String message = String.format("token with ending: %s has already been expired, silently returning ok",
                StringMaskUtils.getMaskedStringEnding(tokenId)
            );
            log.warn(message, e);
        }
        // Reached only from the catch block, returning IRT_USER whatever the token's real account
        // type was.
        return new LogoutResponseDto(AccountType.IRT_USER.name());
    }


    public void revokeByDigest(String tokenDigest) {
        this.accessTokensRepository.revokeTokenByDigest(tokenDigest);
    }

    public int revokeByDigests(List<String> tokenDigests) {
        return this.accessTokensRepository.revokeTokensByDigests(tokenDigests);
    }


    private void auditLogonEvent(IrtAuthenticationToken authToken) {
        SuccessfulAuthenticationEvent authenticationEvent = new SuccessfulAuthenticationEvent(
            this, authToken.getPrincipal().toString(), authToken.getOrganizationId()
        ).withAuthoritiesNames(
                authToken.getAuthorities().stream()
                    .map(GrantedAuthority::getAuthority)
                    .map(authorityName -> {
                        // Strips the prefix so ROLE_ADMIN is audited as ADMIN; names without it
                        // pass through unchanged.
                        if (authorityName.startsWith("ROLE_")) {
                            return authorityName.substring("ROLE_".length());
                        }
                        return authorityName;
                    }).collect(Collectors.toList())
            )
            .withAccountType(authToken.getAccountType());
        eventPublisher.publishEvent(authenticationEvent);
    }


    private void auditLogoutEvent(String username, String organizationId) {
        eventPublisher.publishEvent(new UserLogoutEvent(this, username, organizationId));
    }

    /**
     * Precedence: a logout URL wins and yields the handler's response; otherwise a revoke-token
     * URL triggers a server-side revoke and the response stays null; with neither, or no settings
     * at all, a plain SSO_USER response is returned.
     */
    private LogoutResponseDto doLogout(Authentication authentication) {
        LogoutResponseDto response = null;
        if (logoutSettings != null && !StringUtils.isEmpty(logoutSettings.getUrl())) {
            response = sloLogoutHandler.prepareLogoutResponse(logoutSettings);
        } else if (logoutSettings != null && !StringUtils.isEmpty(logoutSettings.getRevokeTokenUrl())) {
            revokeSsoSessionHandler.revokeSession(logoutSettings, authentication);
        } else {
            response = new LogoutResponseDto(AccountType.SSO_USER.name());
        }
        return response;
    }
}
