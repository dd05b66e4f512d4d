package com.garravan.irt.util.cipher;

import com.garravan.irt.common.exception.ApplicationException;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Encrypts the secrets the application stores (passwords, client secrets, API keys). AES-GCM with
 * a key derived (SHA-256) from the secret in the system property irt.cipher.secret or the
 * environment variable IRT_CIPHER_SECRET; the stored form is Base64 of a random 12-byte IV
 * followed by the cipher text. Without a configured secret both operations fail.
 */
public final class GarravanCipher {

    public static final String SECRET_PROPERTY = "irt.cipher.secret";
    public static final String SECRET_ENVIRONMENT_VARIABLE = "IRT_CIPHER_SECRET";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final SecretKeySpec secretKey;

    private GarravanCipher(SecretKeySpec secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Creates a cipher with the configured secret; throws ApplicationException when none is set.
     */
    public static GarravanCipher create() {
        String secret = System.getProperty(SECRET_PROPERTY, System.getenv(SECRET_ENVIRONMENT_VARIABLE));
        if (StringUtils.isBlank(secret)) {
            throw new ApplicationException(String.format(
                "No encryption secret configured (system property %s or environment variable %s)",
                SECRET_PROPERTY, SECRET_ENVIRONMENT_VARIABLE
            ));
        }
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(UTF_8));
            return new GarravanCipher(new SecretKeySpec(key, "AES"));
        } catch (GeneralSecurityException ex) {
            throw new ApplicationException("Couldn't initialise the cipher", ex);
        }
    }

    /**
     * Null stays null.
     */
    public String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            SECURE_RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
        } catch (GeneralSecurityException ex) {
            throw new ApplicationException("Couldn't encrypt the value", ex);
        }
    }

    /**
     * Null stays null; a value that wasn't encrypted with this secret throws ApplicationException.
     */
    public String decrypt(String encryptedText) {
        if (encryptedText == null) {
            return null;
        }
        try {
            byte[] encrypted = Base64.getDecoder().decode(encryptedText.trim());
            if (encrypted.length <= IV_LENGTH) {
                throw new ApplicationException("Couldn't decrypt the value: it is too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, encrypted, 0, IV_LENGTH));
            return new String(cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new ApplicationException("Couldn't decrypt the value", ex);
        }
    }
}
