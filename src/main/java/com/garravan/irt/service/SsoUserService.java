package com.garravan.irt.service;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.UserRole;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.UserRoleMapper;
import com.garravan.irt.service.configuration.AppConfigService;
import com.garravan.irt.shared.auth.sso.AuthenticationTokenExtractor;
import com.garravan.irt.shared.auth.sso.ExternalUserInfoProcessor;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the local accounts of SSO users: on each SSO logon (or JWT), the user named by the
 * identity provider is created in the default organization if missing, and the roles the provider
 * names are added; the logon then carries the local user's roles.
 */
@Slf4j
public class SsoUserService implements ExternalUserInfoProcessor {

    private final UserMapper userMapper;
    private final UserRoleMapper userRoleMapper;
    private final PasswordEncoder passwordEncoder;
    private final String organizationId;
    private final AuthenticationTokenExtractor authenticationTokenExtractor;
    private final AppConfigService appConfigService;
    private final ApplicationEventPublisher eventPublisher;

    public SsoUserService(
        UserMapper userMapper,
        UserRoleMapper userRoleMapper,
        PasswordEncoder passwordEncoder,
        String organizationId,
        AuthenticationTokenExtractor authenticationTokenExtractor,
        AppConfigService appConfigService,
        ApplicationEventPublisher eventPublisher
    ) {
        this.userMapper = userMapper;
        this.userRoleMapper = userRoleMapper;
        this.passwordEncoder = passwordEncoder;
        this.organizationId = organizationId;
        this.authenticationTokenExtractor = authenticationTokenExtractor;
        this.appConfigService = appConfigService;
        this.eventPublisher = eventPublisher;
    }

    @Override
    @Transactional
    public IrtAuthenticationToken process(Authentication externalAuthentication) {
        String email = authenticationTokenExtractor.extractEmail(externalAuthentication);
        List<String> providerRoles = authenticationTokenExtractor.extractRoles(externalAuthentication);

        User user = userMapper.getWithRolesByEmail(email);
        if (user == null) {
            user = createUser(email, authenticationTokenExtractor.extractName(externalAuthentication));
        } else if (!user.isActive()) {
            throw new DisabledException("The account of " + email + " is disabled");
        }
        addMissingRoles(user, providerRoles);

        List<GrantedAuthority> authorities = user.getUserRoles().stream()
            .map(roleName -> (GrantedAuthority) new SimpleGrantedAuthority("ROLE_" + roleName))
            .toList();
        log.debug("SSO user {} of logon mode {} has roles {}", email, appConfigService.getFeaturesState().getLogonMode(), user.getUserRoles());
        return new IrtAuthenticationToken(user.getEmail(), user.getOrganizationId(), authorities, AccountType.SSO_USER);
    }

    /**
     * The new account gets a random password nobody knows: SSO users never log on with a password.
     */
    private User createUser(String email, String name) {
        User user = new User();
        user.setId(UUID.randomUUID().toString());
        user.setOrganizationId(organizationId);
        user.setEmail(email);
        user.setName(name);
        user.setActive(true);
        user.setPassword(passwordEncoder.encode(randomPassword()));
        user.setUserRoles(new ArrayList<>());
        userMapper.insert(user);
        log.info("SSO user {} created in organization {}", email, organizationId);
        return user;
    }

    /**
     * Role names the application does not know are ignored.
     */
    private void addMissingRoles(User user, List<String> providerRoles) {
        Map<String, String> roleIdByName = userRoleMapper.getAll().stream()
            .collect(Collectors.toMap(UserRole::getName, AbstractEntity::getId, (first, second) -> first));
        List<String> userRoles = user.getUserRoles() == null ? new ArrayList<>() : new ArrayList<>(user.getUserRoles());
        for (String roleName : providerRoles) {
            String roleId = roleIdByName.get(roleName);
            if (roleId != null && !userRoles.contains(roleName)) {
                userMapper.addLinkToUserRole(user.getId(), roleId);
                userRoles.add(roleName);
            }
        }
        user.setUserRoles(userRoles);
    }

    private static String randomPassword() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }
}
