package com.garravan.irt.shared.auth;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Keyed digests (HMAC-SHA256 with the configured passphrase): of raw tokens, so only a digest is
 * stored as the session id, and of stored session rows, so a row changed in the database is
 * detected.
 */
public class ChecksumVerifier {

    private static final String ALGORITHM = "HmacSHA256";
    private static final char FIELD_SEPARATOR = '\u001F';

    private final SecretKeySpec secretKey;

    public ChecksumVerifier(String secretKey) {
        if (StringUtils.isBlank(secretKey)) {
            throw new IllegalArgumentException("The session digest passphrase (irt.auth.session-digest-passphrase) must be set");
        }
        this.secretKey = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), ALGORITHM);
    }

    /**
     * Hex HMAC of the given bytes.
     */
    public String createDigest(byte[] data) {
        return HexFormat.of().formatHex(newMac().doFinal(data));
    }

    /**
     * Hex HMAC over every field of the stored session row: session id, serialized
     * authentication, both times (epoch milliseconds), refresh token, account type and username.
     */
    public String createDigest(IrtAccessToken token) {
        Mac mac = newMac();
        update(mac, token.getSessionId());
        mac.update(token.getUserSession() != null ? token.getUserSession() : new byte[0]);
        mac.update((byte) FIELD_SEPARATOR);
        update(mac, token.getCreatedAt() != null ? String.valueOf(token.getCreatedAt().getTime()) : null);
        update(mac, token.getLastAccessedAt() != null ? String.valueOf(token.getLastAccessedAt().getTime()) : null);
        update(mac, token.getRefreshToken());
        update(mac, token.getAccountType() != null ? token.getAccountType().name() : null);
        update(mac, token.getUsername());
        return HexFormat.of().formatHex(mac.doFinal());
    }

    private static void update(Mac mac, String value) {
        if (value != null) {
            mac.update(value.getBytes(StandardCharsets.UTF_8));
        }
        mac.update((byte) FIELD_SEPARATOR);
    }

    private Mac newMac() {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(secretKey);
            return mac;
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException("Cannot initialise " + ALGORITHM, e);
        }
    }
}
