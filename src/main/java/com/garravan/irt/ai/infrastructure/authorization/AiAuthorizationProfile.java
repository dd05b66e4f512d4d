package com.garravan.irt.ai.infrastructure.authorization;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * Who is calling the AI tools (organization and user) and which tools the caller may use.
 */
@Value
@Builder
public class AiAuthorizationProfile {

    String organizationId;
    String username;
    @Builder.Default
    Set<String> allowedToolNames = Set.of();
}
