package com.garravan.irt.ai.application.mcpconnector;

/**
 * Encodes and decodes token column values stored as a prefixed digest reference ({@code H:<digest>}).
 */
public final class HashedTokenValue {

    public static final String PREFIX = "H:";

    private HashedTokenValue() {
    }

    /** Whether {@code value} carries the hashed-reference prefix. */
    public static boolean isHashed(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    /**
     * Inverse of digestOf: of("abc") gives "H:abc", and digestOf("H:abc") gives "abc" back.
     */
    public static String of(String digest) {
        return PREFIX + digest;
    }

    public static String digestOf(String hashedValue) {
        return hashedValue.substring(PREFIX.length());
    }
}
