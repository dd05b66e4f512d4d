package com.garravan.commons;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Builds a SHA-256 hex hash from appended parts. Each part is followed by a separator, so
 * ("ab", "c") and ("a", "bc") hash differently; a null part is hashed as "null".
 */
public final class HashBuilder {

    private static final byte PART_SEPARATOR = 0x1F;

    private final MessageDigest messageDigest;

    private HashBuilder() {
        try {
            this.messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is not available", ex);
        }
    }

    public static HashBuilder init() {
        return new HashBuilder();
    }

    public HashBuilder append(String part) {
        messageDigest.update(String.valueOf(part).getBytes(StandardCharsets.UTF_8));
        messageDigest.update(PART_SEPARATOR);
        return this;
    }

    public HashBuilder append(Object part) {
        return append(String.valueOf(part));
    }

    /**
     * Returns the lower-case hex SHA-256 of the appended parts.
     */
    public String build() {
        return Hex.encodeHexString(messageDigest.digest());
    }
}
