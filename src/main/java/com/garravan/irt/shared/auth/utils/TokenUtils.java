package com.garravan.irt.shared.auth.utils;

import java.util.regex.Pattern;

/**
 * Tells JWTs (header.payload.signature, each part Base64URL) from the opaque session tokens this
 * server issues.
 */
public final class TokenUtils {

    private static final Pattern JWT_PATTERN = Pattern.compile("^[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*$");

    private TokenUtils() {
    }

    public static boolean isJwtToken(String token) {
        return token != null && JWT_PATTERN.matcher(token.trim()).matches();
    }
}
