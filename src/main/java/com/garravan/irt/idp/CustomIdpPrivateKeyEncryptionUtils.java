package com.garravan.irt.idp;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Encrypts the private keys of the custom identity provider before they go to the blob store, and
 * decrypts them for signing. AES-GCM with a key derived (SHA-256) from the secret in the system
 * property irt.custom-idp.key-encryption-secret or the environment variable
 * IRT_CUSTOM_IDP_KEY_ENCRYPTION_SECRET; the stored form is Base64 of IV followed by cipher text.
 */
final class CustomIdpPrivateKeyEncryptionUtils {

    static final String SECRET_PROPERTY = "irt.custom-idp.key-encryption-secret";
    static final String SECRET_ENVIRONMENT_VARIABLE = "IRT_CUSTOM_IDP_KEY_ENCRYPTION_SECRET";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private CustomIdpPrivateKeyEncryptionUtils() {
    }

    static String encryptPrivateKey(String privateKey) throws NoSuchPaddingException, IllegalBlockSizeException,
        NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(privateKey.getBytes(UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
    }

    static String decryptPrivateKey(String encryptedPrivateKey) throws NoSuchPaddingException, IllegalBlockSizeException,
        NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        byte[] encrypted = Base64.getMimeDecoder().decode(encryptedPrivateKey.trim());
        if (encrypted.length <= IV_LENGTH) {
            throw new IllegalBlockSizeException("Encrypted private key is too short");
        }
        ByteBuffer buffer = ByteBuffer.wrap(encrypted);
        byte[] iv = new byte[IV_LENGTH];
        buffer.get(iv);
        byte[] cipherText = new byte[buffer.remaining()];
        buffer.get(cipherText);
        return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(cipherText), UTF_8);
    }

    private static Cipher cipher(int mode, byte[] iv) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        try {
            cipher.init(mode, secretKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException("Invalid AES-GCM parameters", e);
        }
        return cipher;
    }

    private static SecretKeySpec secretKey() throws NoSuchAlgorithmException, InvalidKeyException {
        String secret = System.getProperty(SECRET_PROPERTY, System.getenv(SECRET_ENVIRONMENT_VARIABLE));
        if (StringUtils.isBlank(secret)) {
            throw new InvalidKeyException(String.format(
                "No custom IdP key encryption secret configured (system property %s or environment variable %s)",
                SECRET_PROPERTY, SECRET_ENVIRONMENT_VARIABLE
            ));
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(UTF_8));
        return new SecretKeySpec(key, "AES");
    }
}
