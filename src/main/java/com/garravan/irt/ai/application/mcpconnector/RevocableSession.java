package com.garravan.irt.ai.application.mcpconnector;

/**
 * The {@code oauth2_authorization} row revocation needs: its id and stored token value.
 *
 * @param id               the {@code oauth2_authorization} row id
 * @param accessTokenValue the stored access-token value, or null
 */
record RevocableSession(String id, String accessTokenValue) {

    /**
     * Record's generated toString would print the token value; this override keeps it out of logs
     * and exception messages.
     */
    @Override
    public String toString() {
        // Redact the token value so it never leaks into logs.
        return "RevocableSession[id=" + id + ", accessTokenValue=***]";
    }
}
