/*
 * Keeps an authorization profile for each MCP session ID in a bounded Caffeine cache. Each entry
 * has a fixed lifetime that starts at creation and is never extended. store binds a session to one
 * owner, meaning an organization ID and a username, and refuses to rebind it to a different owner.
 * getProfile and belongsToPrincipal read that binding, and invalidateByPrincipal drops every
 * session of one owner.
 */
package com.garravan.irt.ai.infrastructure.config;

import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Stores AI authorization profiles by MCP session ID. Entries expire
 * {@link #SESSION_TTL_NANOS} (1 hour) after creation; reads and updates keep the
 * remaining time. Sessions can also be removed one by one or for a whole principal.
 */
@Slf4j
@Component
public class McpSessionAuthStore {

    /**
     * A Caffeine Expiry works in nanoseconds, so the one-hour lifetime is converted here.
     */
    private static final long SESSION_TTL_NANOS = TimeUnit.HOURS.toNanos(1);

    private final Cache<String, AiAuthorizationProfile> sessionAuth = Caffeine.newBuilder()
            .expireAfter(new Expiry<String, AiAuthorizationProfile>() {
                @Override
                public long expireAfterCreate(@NonNull String key, @NonNull AiAuthorizationProfile value, long currentTime) {
                    return SESSION_TTL_NANOS;
                }

                // Returning currentDuration keeps the time already left. For example, a profile
                // stored at minute 0 and stored again by the same owner at minute 50 still expires
                // at minute 60.
                @Override
                public long expireAfterUpdate(@NonNull String key, @NonNull AiAuthorizationProfile value, long currentTime, long currentDuration) {
                    return currentDuration;
                }

                @Override
                public long expireAfterRead(@NonNull String key, @NonNull AiAuthorizationProfile value, long currentTime, long currentDuration) {
                    return currentDuration;
                }
            })
            .maximumSize(1_000)
            .build();

    public boolean store(String sessionId, AiAuthorizationProfile profile) {
        if (sessionId == null || profile == null) {
            return false;
        }
        // Refusing blank owner fields means every stored entry has a non-blank organization ID and
        // username, which sameOwner and invalidateByPrincipal rely on.
        if (isBlank(profile.getUsername()) || isBlank(profile.getOrganizationId())) {
            return false;
        }
        // compute runs atomically for the key. An existing entry with a different owner is kept;
        // otherwise the new profile object replaces it.
        AiAuthorizationProfile storedProfile = sessionAuth.asMap().compute(sessionId, (sessionKey, existingProfile) -> {
            if (existingProfile != null && !sameOwner(existingProfile, profile)) {
                return existingProfile;
            }
            return profile;
        });
        // compute returns either the existing profile or the new one, so an owner mismatch here
        // shows that the existing binding was kept and this call failed.
        if (!sameOwner(storedProfile, profile)) {
            log.warn("#store: rejected MCP session owner change. Expected org={}/principal={}, actual org={}/principal={}",
                    storedProfile.getOrganizationId(), storedProfile.getUsername(),
                    profile.getOrganizationId(), profile.getUsername());
            return false;
        }
        log.debug("#store: bound MCP session to org={}/principal={}", profile.getOrganizationId(), profile.getUsername());
        return true;
    }

    public boolean belongsToPrincipal(String sessionId, AiAuthorizationProfile principal) {
        if (sessionId == null || principal == null) {
            return false;
        }
        // getIfPresent does not return expired entries, so an expired session counts as not
        // belonging to anyone.
        AiAuthorizationProfile storedProfile = sessionAuth.getIfPresent(sessionId);
        if (storedProfile == null) {
            return false;
        }
        if (!sameOwner(storedProfile, principal)) {
            log.warn("#belongsToPrincipal: principal mismatch for MCP session. Expected org={}/principal={}, actual org={}/principal={}",
                    storedProfile.getOrganizationId(), storedProfile.getUsername(),
                    principal.getOrganizationId(), principal.getUsername());
            return false;
        }
        return true;
    }

    public AiAuthorizationProfile getProfile(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        return sessionAuth.getIfPresent(sessionId);
    }

    public void remove(String sessionId) {
        if (sessionId != null) {
            sessionAuth.invalidate(sessionId);
        }
    }

    public void invalidateByPrincipal(String organizationId, String clientName) {
        if (isBlank(organizationId) || isBlank(clientName)) {
            return;
        }
        List<String> sessionIdsToInvalidate = new ArrayList<>();
        // The matching IDs are collected first and removed afterwards with a single invalidateAll
        // call. The clientName argument is compared with each profile's username.
        sessionAuth.asMap().forEach((sessionId, profile) -> {
            if (organizationId.equals(profile.getOrganizationId()) && clientName.equals(profile.getUsername())) {
                sessionIdsToInvalidate.add(sessionId);
            }
        });
        if (!sessionIdsToInvalidate.isEmpty()) {
            sessionAuth.invalidateAll(sessionIdsToInvalidate);
            log.debug("#invalidateByPrincipal: removed {} MCP session(s) for org={}/principal={}",
                    sessionIdsToInvalidate.size(), organizationId, clientName);
        }
    }

    /**
     * Objects.equals treats two nulls as equal. Because store rejects blank owner fields, that
     * case never occurs for stored profiles.
     */
    private static boolean sameOwner(AiAuthorizationProfile a, AiAuthorizationProfile b) {
        return Objects.equals(a.getOrganizationId(), b.getOrganizationId())
                && Objects.equals(a.getUsername(), b.getUsername());
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
