/*
 * Decides whether the current user may call the MCP read tools and, if so, builds a profile with
 * their organization, their technical ID as username and the fixed read-tool names. Both public
 * methods first load the current user, failing with AccessDeniedException when there is none or it
 * has no technical ID. They then apply either a role check or an mcp:read scope check and build
 * the same profile.
 */
package com.garravan.irt.ai.infrastructure.authorization;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * Resolves MCP authorization for the current user.
 *
 * <p>The current user is resolved via {@link UserSearchService#retrieveCurrentUser()}.
 */
@Slf4j
@Service
public class AiAuthorizationService {

    public static final String MCP_READ_SCOPE = "mcp:read";

    /**
     * Set.of is immutable with unspecified iteration order; buildProfile copies it into a new
     * LinkedHashSet, so each profile gets its own modifiable set.
     */
    private static final Set<String> READ_TOOLS = Set.of(
        "list_agents",
        "search_iflows",
        "get_iflow_dependencies",
        "list_iflow_versions",
        "compare_iflow_versions"
    );

    private final UserSearchService userSearchService;

    public AiAuthorizationService(UserSearchService userSearchService) {
        this.userSearchService = userSearchService;
    }

    /**
     * Resolves an {@link AiAuthorizationProfile} for an internal user based on roles.
     *
     * @throws AccessDeniedException if the user has no MCP role authority
     */
    public AiAuthorizationProfile resolveInternalUserProfile() {
        // Resolved before the role check, so a missing user fails with the not-found message first
        // and the username is available for the log.
        AuthenticatedPrincipal principal = resolveAuthenticatedPrincipal();

        if (!isAuthorizedByRole()) {
            log.debug("#resolveInternalUserProfile: principal={} has no MCP role authority", principal.username());
            throw new AccessDeniedException("User has no MCP role authority");
        }

        return buildProfile(principal);
    }

    /**
     * Resolves an {@link AiAuthorizationProfile} for an MCP request based on scopes.
     *
     * @throws AccessDeniedException if the principal has no {@code mcp:read} scope authority
     */
    public AiAuthorizationProfile resolveMcpProfile() {
        AuthenticatedPrincipal principal = resolveAuthenticatedPrincipal();

        if (!isAuthorizedByScope()) {
            log.debug("#resolveMcpProfile: principal={} has no MCP scope authority", principal.username());
            throw new AccessDeniedException("Principal has no MCP scope authority");
        }

        return buildProfile(principal);
    }

    private AuthenticatedPrincipal resolveAuthenticatedPrincipal() {
        AuthorizedUser user = userSearchService.retrieveCurrentUser();

        // Only the technical ID is required, since it becomes the username; the organization ID is
        // passed on unchecked.
        if (user == null || user.getTechnicalId() == null) {
            throw new AccessDeniedException("Cannot resolve AuthorizedUser: authenticated user not found");
        }

        return new AuthenticatedPrincipal(user.getOrganizationId(), user.getTechnicalId());
    }

    private AiAuthorizationProfile buildProfile(AuthenticatedPrincipal principal) {
        return AiAuthorizationProfile.builder()
            .organizationId(principal.organizationId())
            .username(principal.username())
            .allowedToolNames(new LinkedHashSet<>(READ_TOOLS))
            .build();
    }

    private boolean isAuthorizedByRole() {
        // Any one of the three suffices: admin, super user or MCP reader.
        return AuthorizationUtils.isAdmin()
            || AuthorizationUtils.hasRole(UserRole.IRT_SUPER_USER.getName())
            || AuthorizationUtils.hasRole(UserRole.IRT_MCP_READER.getName());
    }

    private boolean isAuthorizedByScope() {
        // Only the mcp:read scope is checked; roles play no part on this path.
        return AuthorizationUtils.hasScope(MCP_READ_SCOPE);
    }

    private record AuthenticatedPrincipal(String organizationId, String username) {
    }
}
