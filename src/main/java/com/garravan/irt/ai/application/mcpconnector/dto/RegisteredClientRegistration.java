package com.garravan.irt.ai.application.mcpconnector.dto;

import java.util.List;

/**
 * Result of a client registration. The client secret is masked in {@link #toString()}.
 *
 * @param clientId     issued client identifier
 * @param clientName   client display name
 * @param redirectUris redirect URIs
 * @param scope        scope string
 * @param clientSecret issued client secret
 */
public record RegisteredClientRegistration(
    String clientId,
    String clientName,
    List<String> redirectUris,
    String scope,
    String clientSecret
) {

    @Override
    public String toString() {
        // The secret is replaced by a fixed mask so that logging or printing this record never
        // writes the secret itself; every other component is printed as is.
        return "RegisteredClientRegistration[clientId=" + clientId
            + ", clientName=" + clientName
            + ", redirectUris=" + redirectUris
            + ", scope=" + scope
            + ", clientSecret=***]";
    }
}
